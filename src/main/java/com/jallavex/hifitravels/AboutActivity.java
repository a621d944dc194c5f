/*
 * Loads the about text from the WebServices.about_terms endpoint and shows it as HTML. A progress
 * dialog is shown before the request and dismissed in the callback. A successful reply fills the
 * about view from the first entry of its "data" array; any other outcome leaves the screen.
 */
package com.jallavex.hifitravels;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showBackNevigation();
        // The dialog stays up until the callback's first statement dismisses it, whatever the
        // outcome.
        AppDialog.getInstance().showDialog(AboutActivity.this);
        Ion.with(this).load(WebServices.about_terms).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                AppDialog.getInstance().dismissDialog();
                // A null result, such as after a failed request, goes to the else branch just as a
                // "success" value other than 1 does.
                if (result != null && result.get("success").getAsInt() == 1) {
                    JsonObject obj = result.get("data").getAsJsonArray().get(0).getAsJsonObject();
                    TextView about = (TextView) findViewById(R.id.about);
                    about.setText(Configs.fromHtml(obj.get("about").getAsString()));
                } else {
                    if (result != null)
                        Toast.makeText(AboutActivity.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();

                    // The screen is closed on every failure, even when there is no message to
                    // show.
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
