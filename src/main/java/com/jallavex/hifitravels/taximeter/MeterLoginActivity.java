/*
 * Reads a ride code typed by the driver and looks it up with GetRideDetailByRideCodeTask, which
 * receives this activity to act on the answer. Nothing is sent for an empty code or when there is
 * no network.
 */
package com.jallavex.hifitravels.taximeter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.api.GetRideDetailByRideCodeTask;

/**
 * The meter's entry by ride code: the code is looked up and, when found, the ride opens in
 * ViewRide and this screen closes.
 */
public class MeterLoginActivity extends AppCompatActivity {

    EditText edtRideCode;
    Button btnViewRide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_login);

        edtRideCode = (EditText) findViewById(R.id.edtRideCode);
        btnViewRide = (Button) findViewById(R.id.btnViewRide);

        btnViewRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = edtRideCode.getText().toString().trim();
                // The code is trimmed first, so input made only of spaces also counts as empty and
                // shows the field error.
                if (code.equals("")) {
                    edtRideCode.setError("Enter the ride code");
                } else if (checkConnection()) {
                    new GetRideDetailByRideCodeTask(MeterLoginActivity.this).execute(code);
                }
            }
        });
    }

    /**
     * Shows an alert and returns false when offline, so the lookup task is never started without a
     * network.
     */
    private boolean checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (!isConnected) {
            Configs.showAlertDialog(this, "Internet connection", "Sorry! Not connected to internet");
        }
        return isConnected;
    }
}
