package com.jallavex.hifitravels.driver;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.view.CircleImageView;
import java.util.ArrayList;
import java.util.Arrays;

public class RegisterDriverActivity extends BaseActivity {
    /**
     * Each image picker gets its own request code so the result can be matched to the right image;
     * these four must stay distinct.
     */
    private static final int REQUEST_IMAGE11 = 6968;
    private static final int REQUEST_IMAGE12 = 6966;
    private static final int REQUEST_IMAGE1_COMPANY = 6967;
    private static final int REQUEST_IMAGE_PRFILE = 6969;

    Bitmap theBitmap;
    ArrayList<String> vehicle_models = new ArrayList<>();
    ArrayAdapter<String> spinnerArrayAdapter;
    static TextView select_date;

    @Bind(R.id.name)
    EditText name;

    @Bind(R.id.vehicle_model)
    Spinner vehicle_model;

    @Bind(R.id.vehicle_registration_no)
    EditText vehicle_registration_no;

    @Bind(R.id.vehicle_brand)
    EditText vehicle_brand;

    @Bind(R.id.vehicle_color)
    EditText vehicle_color;

    @Bind(R.id.contact_no)
    EditText contact_no;

    @Bind(R.id.email)
    EditText email;

    @Bind(R.id.password)
    EditText password;

    @Bind(R.id.confirm_password)
    EditText confirm_password;

    @Bind(R.id.allow_passengers)
    EditText allow_passengers;

    @Bind(R.id.car_image_1)
    ImageView car_image_1;

    @Bind(R.id.licence_no)
    EditText licence_no;

    @Bind(R.id.rate_first)
    EditText rate_first;

    @Bind(R.id.rate_km)
    EditText rate_km;

    @Bind(R.id.car_image_2)
    ImageView car_image_2;

    @Bind(R.id.user_profile)
    CircleImageView user_profile;

    @Bind(R.id.company_name)
    EditText company_name;

    @Bind(R.id.company_profile)
    CircleImageView company_profile;

    @Bind(R.id.remark)
    EditText remark;

    public static String time_long = "";
    String userProfilePath, companyProfilePath, carImage1Path, carImage2Path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_register);
        // select_date is static, so it always points at the view of the most recently created
        // instance.
        select_date = (TextView) findViewById(R.id.select_date);
        // time_long is static, so a value left by an earlier instance of this screen would carry
        // over; clear it on every create.
        time_long = "";
        showBackNevigation();

        Arrays.asList(getResources().getStringArray(R.array.referred_By));

        GPSTracker gpsTracker = new GPSTracker(this);
        // Without location the user is only shown the settings prompt; the screen still opens.
        if (!gpsTracker.canGetLocation()) {
            GPSTracker.showSettingsAlert(RegisterDriverActivity.this);
        }

        // Names are copied in the same order as Configs.vehicle_models_arrayList, so the spinner
        // position of a choice is also its index in that list. An empty list gives an empty
        // spinner.
        for (int i = 0; i < Configs.vehicle_models_arrayList.size(); i++) {
            vehicle_models.add(Configs.vehicle_models_arrayList.get(i).getName());
        }
        spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, vehicle_models);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicle_model.setAdapter(spinnerArrayAdapter);

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    public void setData() {
    }

    public void getLoginDriverDetail() {
    }

    @OnClick(R.id.btn_cancel)
    public void onCancel() {
        onBackPressed();
    }

    @OnClick(R.id.company_profile)
    public void selectCompanyProfile() {
        chooseImageDialog(REQUEST_IMAGE1_COMPANY);
    }

    @OnClick(R.id.user_profile)
    public void selectUserProfile() {
        chooseImageDialog(REQUEST_IMAGE_PRFILE);
    }

    @OnClick(R.id.car_image_1)
    public void selectCarImage() { chooseImageDialog(REQUEST_IMAGE11); }

    @OnClick(R.id.car_image_2)
    public void selectCarImage2() { chooseImageDialog(REQUEST_IMAGE12); }


}
