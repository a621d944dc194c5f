/*
 * Registers a driver: form text, the picked vehicle model and up to four optional pictures go as
 * one multipart request to WebServices.driver_register. Each picture comes from a
 * camera-or-gallery chooser; resizeImageTask decodes it off the main thread and saveBitmapResized
 * writes a JPEG copy whose path replaces that slot's path field. signup validates the form, sets
 * the static licenceExpiryDate and sends whichever pictures are set. Only on a success reply does
 * createDriverAccount post the login account to WebServices.regiURL, after which handleResponse
 * stores the returned user and opens LoginActivity. The AppDialog shown before the first request
 * stays up until a failure or the second reply.
 */
package com.jallavex.hifitravels.driver;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.customer.AppSettingItem;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.utils.FilePathPref;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.jallavex.hifitravels.view.CircleImageView;
import com.jallavex.hifitravels.view.RoundedTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to register the driver using the web service.
 */
public class RegisterDriverActivity extends BaseActivity {
    /**
     * Request codes for the four picture slots: 6968 for car 1, 6966 for car 2, 6967 for the
     * company picture and 6969 for the profile picture. The gallery uses the code as is and the
     * camera adds 100, so gallery results arrive as 6966 to 6969 and camera results as 7066 to
     * 7069. onActivityResult tells the two sources apart by these ranges not overlapping, so a new
     * slot code has to keep that gap.
     */
    private static final int REQUEST_IMAGE11 = 6968;
    private static final int REQUEST_IMAGE12 = 6966;
    private static final int REQUEST_IMAGE1_COMPANY = 6967;
    private static final int REQUEST_IMAGE_PRFILE = 6969;

    Bitmap theBitmap;
    /**
     * Filled in onCreate from Configs.vehicle_models_arrayList in the same order, so spinner
     * position i names the same model whose id signup sends as vehical_id; the two lists have to
     * stay aligned if either is ever filtered or sorted.
     */
    ArrayList<String> vehicle_models = new ArrayList<>();
    ArrayAdapter<String> spinnerArrayAdapter;
    TextView select_date;

    /**
     * Views bound by Butter Knife from the layout. signup reads all but the four image views, so
     * binding must have happened before the button can fire.
     */
    @Bind(R.id.name)
    EditText name;

    /**
     * Its selected position indexes both vehicle_models and Configs.vehicle_models_arrayList when
     * a request is built, which holds only while the adapter set in onCreate is backed by
     * vehicle_models.
     */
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

    /**
     * Its text reaches only the regiURL request in createDriverAccount, trimmed there; none of the
     * driver_register requests carries it. signup checks its untrimmed length against the minimum
     * of 4.
     */
    @Bind(R.id.password)
    EditText password;

    /**
     * Compared with password exactly and untrimmed, so "abcd" and "abcd " count as a mismatch; its
     * own text is never sent.
     */
    @Bind(R.id.confirm_password)
    EditText confirm_password;

    /**
     * Sent trimmed as the passengers part; this class checks only that the field is not empty and
     * does not parse it as a number.
     */
    @Bind(R.id.allow_passengers)
    EditText allow_passengers;

    @Bind(R.id.car_image_1)
    ImageView car_image_1;

    @Bind(R.id.licence_no)
    EditText licence_no;

    /**
     * Sent trimmed as cost1km, while rate_km below goes as costpkm; both must be non-empty, but
     * this class does not parse either value.
     */
    @Bind(R.id.rate_first)
    EditText rate_first;

    @Bind(R.id.rate_km)
    EditText rate_km;

    @Bind(R.id.car_image_2)
    ImageView car_image_2;

    @Bind(R.id.user_profile)
    CircleImageView user_profile;

    /**
     * Not among the required fields, yet every request variant sends it, as an empty string when
     * the field is left blank.
     */
    @Bind(R.id.company_name)
    EditText company_name;

    @Bind(R.id.company_profile)
    CircleImageView company_profile;

    /**
     * Optional like company_name, and sent trimmed as remarks in every request variant.
     */
    @Bind(R.id.remark)
    EditText remark;

    /**
     * Static because DatePickerFragment is a static nested class with no reference to this
     * activity and writes its result here. signup sets it again from today's date plus the
     * configured number of days before any request is built, so the value sent is the one signup
     * computes.
     */
    public static String licenceExpiryDate = "";
    /**
     * Local paths of the chosen images. Null or empty means no image; signup turns each non-empty
     * path into a File, and which ones are set decides the request variant.
     * Each path is null until an image is chosen for that slot and then holds the latest file for
     * it.
     * For companyProfilePath too, only a non-empty value adds the company_image part.
     */
    String userProfilePath, companyProfilePath, carImage1Path, carImage2Path;
    /**
     * The four paths as they were when the camera was last opened, so that a cancelled shot gives
     * the slot back the picture it had.
     */
    String[] pathsBeforeCamera;

    /**
     * Sets the layout, clears the shared expiry date, warns when GPSTracker reports no location,
     * and fills the vehicle model spinner from Configs.vehicle_models_arrayList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_register);
        select_date = (TextView) findViewById(R.id.select_date);
        // licenceExpiryDate is static, so a value left by an earlier instance of this screen would
        // carry over; clear it on every create.
        licenceExpiryDate = "";
        showBackNevigation();

        Arrays.asList(getResources().getStringArray(R.array.referred_By));

        // The warning is advisory: the form still opens, and signup checks canGetLocation again
        // and shows the same alert instead of sending anything.
        GPSTracker gpsTracker = new GPSTracker(this);
        if (!gpsTracker.canGetLocation()) {
            GPSTracker.showSettingsAlert(RegisterDriverActivity.this);
        }

        // Copies only the names, one per entry in list order; the ids stay in the Configs list and
        // are looked up by the same position when sending.
        for (int i = 0; i < Configs.vehicle_models_arrayList.size(); i++) {
            vehicle_models.add(Configs.vehicle_models_arrayList.get(i).getName());
        }
        // simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item, set on
        // the next step, draws the open list.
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

    @OnClick(R.id.cancel)
    public void onCancel() {
        onBackPressed();
    }

    /**
     * Each of the four picture views opens the same chooser and differs only in the slot code
     * passed, which later decides which path field and which preview view receive the picture.
     */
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

    /**
     * This method is called on click event of sign up button and it will call web service for driver register.
     */
    @OnClick(R.id.signup)
    public void signup() {
        // Built once per tap; it gates the whole submission on canGetLocation and supplies the
        // latitude and longitude parts, read as each request is built.
        GPSTracker gpsTracker = new GPSTracker(RegisterDriverActivity.this);

        // Starts at the current date and time; the configured number of days is added to it in the
        // finally block.
        Calendar c = Calendar.getInstance();
        // Fallback used when the setting value is null, empty or unreadable, which makes the
        // expiry date tomorrow.
        int days = 1;
        try {
            // A null returned item or a non-numeric value such as "30 days" throws here; the catch
            // only logs it and days keeps 1. A value like "-5" parses and moves the expiry date
            // back five days.
            AppSettingItem appSettingItem = Configs.getAppSettingByName("Driver License Expire");
            if (appSettingItem.getValue() != null && !appSettingItem.getValue().equals("")) {
                days = Integer.valueOf(appSettingItem.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Everything from here on sits in the finally block, so the form is processed whether
            // or not the setting could be read. With days of 30, Calendar.add rolls the month and
            // year over as needed before the date is formatted as yyyy/MM/dd.
            c.add(Calendar.DATE, days);  // number of days to add
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            String time_date = df.format(c.getTime());
            Log.v("New Date", time_date);
            // Overwrites any date chosen through DatePickerFragment, so the empty-date test in the
            // required-field check below sees this computed value.
            licenceExpiryDate = time_date;

            // A path becomes a File only when it is non-null and non-empty; the file's existence
            // is not checked at this point.
            File carImage1File = null, carImage2File = null, userProfileFile = null, companyProfileFile = null;

            if (carImage1Path != null && !carImage1Path.equals("")) {
                carImage1File = new File(carImage1Path);
            }
            if (carImage2Path != null && !carImage2Path.equals("")) {
                carImage2File = new File(carImage2Path);
            }
            if (userProfilePath != null && !userProfilePath.equals("")) {
                userProfileFile = new File(userProfilePath);
            }
            if (companyProfilePath != null && !companyProfilePath.equals("")) {
                companyProfileFile = new File(companyProfilePath);
            }

            // Without a location nothing is validated or sent; the only result is the settings
            // alert in the else branch.
            if (gpsTracker.canGetLocation()) {
                // If any field is empty
                if (name.getText().toString().equals("") || email.getText().toString().equals("") || password.getText().toString().equals("")
                        || contact_no.getText().toString().equals("") || vehicle_color.getText().toString().equals("")
                        || vehicle_brand.getText().toString().equals("") || rate_first.getText().toString().equals("") || rate_km.getText().toString().equals("")
                        || allow_passengers.getText().toString().equals("") || RegisterDriverActivity.licenceExpiryDate.equals("") || licence_no.getText().toString().equals("")
                        || vehicle_registration_no.getText().toString().equals("")) {
                    // Shown when any listed field is empty, compared without trimming, so a field
                    // holding even a space counts as filled. company_name and remark are not part
                    // of this test.
                    Toast.makeText(RegisterDriverActivity.this, "All field's are required !", Toast.LENGTH_SHORT).show();
                } else if (confirm_password.getText().toString().equals(password.getText().toString())) {
                    // If email field is empty
                    if (email.getText().toString().trim().equals("")) {
                        // Reached only when the email is nothing but whitespace, e.g. "   ", which
                        // passes the untrimmed required-field test but trims to empty here. The
                        // validity test that follows gets the untrimmed text, while every request
                        // sends the trimmed one.
                        Toast.makeText(RegisterDriverActivity.this, "Please enter email address.", Toast.LENGTH_SHORT).show();
                    } else if (!Util.validEmail(email.getText().toString())) {
                        // If email is not valid
                        Toast.makeText(RegisterDriverActivity.this, "Please enter valid email address.", Toast.LENGTH_SHORT).show();
                    } else if (contact_no.getText().toString().length() < 10) {
                        // If contact no. is less than 10
                        Toast.makeText(RegisterDriverActivity.this, "Minimum Phone No. length should be 10.", Toast.LENGTH_SHORT).show();
                    } else if (password.getText().toString().length() < 4) {
                        // If password is less than 4
                        Toast.makeText(RegisterDriverActivity.this, "Minimum password length should be 4.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Picks one of sixteen request shapes: this test and the three after it
                        // choose by profile and company pictures, the nested tests by car
                        // pictures. Only the file parts differ between shapes; the text parts are
                        // the same set in all of them, and a picture that is not set is left out
                        // rather than sent as an empty part.
                        if (userProfilePath != null && !userProfilePath.equals("") && companyProfilePath != null && !companyProfilePath.equals("")) { // If profile and company images are not empty
                            // Both car files exist, so this request carries all four pictures as
                            // car_image_1, car_image_2, image and company_image.
                            if (carImage1File != null && carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Runs when driver_register replies. On success the
                                            // AppDialog is left showing because
                                            // createDriverAccount's own callback dismisses it;
                                            // every other outcome dismisses it here.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                // A null result, as on a failed request, closes the
                                                // dialog and shows the try-again toast.
                                                if (result != null) {
                                                    // Any parse or key failure below ends in the catch,
                                                    // which dismisses the dialog and logs but shows the
                                                    // user nothing.
                                                    try {
                                                        Log.v("register", result);
                                                        // The body must be a JSON object; a plain-text or
                                                        // HTML reply throws here and goes to the catch.
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        // getInt also accepts a numeric string such as "1";
                                                        // any other number, such as 0 or 2, takes the
                                                        // failure branch.
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            // The server's message is shown as is; if a failure
                                                            // body has no message key, getString throws after
                                                            // this dismissal and the catch is reached with the
                                                            // dialog already closed.
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage1File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile and company pictures with car picture 1
                                            // only: carImage2Path was null or empty, so the
                                            // car_image_2 part is omitted.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                // Ion reports a failed request with a null result
                                                // and the cause in e; e is not read, so a timeout
                                                // and an unreachable host both end in the same
                                                // try-again toast.
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile and company pictures with car picture 2
                                            // only; car_image_1 is omitted because carImage1Path
                                            // was null or empty.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile and company pictures but no car picture:
                                            // only image and company_image go as files, and both
                                            // car parts are absent.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            // Success chains into createDriverAccount as in
                                                            // every branch; userProfilePath is set in this
                                                            // group, so that second request uploads the profile
                                                            // picture as well.
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        } else if (userProfilePath != null && !userProfilePath.equals("")) { // If user profile image is not empty
                            if (carImage1File != null && carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile picture without a company picture, because
                                            // companyProfilePath was null or empty, plus both car
                                            // pictures; company_image is omitted while
                                            // company_name is still sent as text.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            // userProfilePath is non-empty in this group, so
                                                            // createDriverAccount takes its branch that attaches
                                                            // the profile file as image.
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage1File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile picture and car picture 1 only; neither
                                            // company_image nor car_image_2 is part of this
                                            // request.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Profile picture and car picture 2 only; the
                                            // car_image_1 and company_image parts are left out.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("image", userProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Only the profile picture goes as a file; both car
                                            // parts and company_image are absent.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        } else if (companyProfilePath != null && !companyProfilePath.equals("")) { // if company profile image is not empty
                            if (carImage1File != null && carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Company picture without a profile picture, plus both
                                            // car pictures; the image part is omitted.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            // userProfilePath is empty in this group, so
                                                            // createDriverAccount sends its second request
                                                            // without any picture, even though a company picture
                                                            // was uploaded here.
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage1File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_1", carImage1File)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Company picture and car picture 1 only; the image
                                            // and car_image_2 parts are not sent.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else if (carImage2File != null) {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("car_image_2", carImage2File)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Company picture and car picture 2 only; the image
                                            // and car_image_1 parts are not sent.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            } else {
                                // Show dialog
                                AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                                // Web service
                                Ion.with(this)
                                        .load(WebServices.driver_register)
                                        .setMultipartFile("company_image", companyProfileFile)
                                        .setMultipartParameter("name", name.getText().toString().trim())
                                        .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                        .setMultipartParameter("email", email.getText().toString().trim())
                                        .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                        .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                        .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                        .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                        .setMultipartParameter("number", contact_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                        .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                        .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                        .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                        .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                        .setMultipartParameter("remarks", remark.getText().toString().trim())
                                        .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                        .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                        .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                        .asString()
                                        .setCallback(new FutureCallback<String>() {
                                            // Only the company picture goes as a file; neither the
                                            // profile nor either car part is included.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                if (result != null) {
                                                    try {
                                                        Log.v("register", result);
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        if (jsonObject.getInt("success") == 1) {
                                                            // Success here also leads to the regiURL request
                                                            // without a picture, since no profile path is set.
                                                            createDriverAccount();
                                                        } else {
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
                                                } else {
                                                    AppDialog.getInstance().dismissDialog();
                                                    Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        } else if (carImage1File != null && carImage2File != null) { // Profile pic and company pic are empty
                            // Show dialog
                            AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                            // Web service
                            Ion.with(this)
                                    .load(WebServices.driver_register)
                                    .setMultipartFile("car_image_1", carImage1File)
                                    .setMultipartFile("car_image_2", carImage2File)
                                    .setMultipartParameter("name", name.getText().toString().trim())
                                    .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                    .setMultipartParameter("email", email.getText().toString().trim())
                                    .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                    .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                                    .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                    .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                    .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                    .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                    .setMultipartParameter("remarks", remark.getText().toString().trim())
                                    .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                    .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                    .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        // Neither profile nor company image was chosen; this
                                        // request carries car_image_1 and car_image_2. The
                                        // response is handled as in the first request.
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            // Same null test as the other callbacks: e carries the
                                            // failure cause but is not consulted.
                                            if (result != null) {
                                                try {
                                                    Log.v("register", result);
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    if (jsonObject.getInt("success") == 1) {
                                                        // With neither profile nor company picture set,
                                                        // createDriverAccount goes through its branch
                                                        // without a file part.
                                                        createDriverAccount();
                                                    } else {
                                                        AppDialog.getInstance().dismissDialog();
                                                        (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                .positiveText("OK").show();
                                                    }
                                                } catch (Exception ee) {
                                                    AppDialog.getInstance().dismissDialog();
                                                    ee.printStackTrace();
                                                }
                                            } else {
                                                AppDialog.getInstance().dismissDialog();
                                                Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else if (carImage1File != null) {
                            // Show dialog
                            AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                            // Web service
                            Ion.with(this)
                                    .load(WebServices.driver_register)
                                    .setMultipartFile("car_image_1", carImage1File)
                                    .setMultipartParameter("name", name.getText().toString().trim())
                                    .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                    .setMultipartParameter("email", email.getText().toString().trim())
                                    .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                    .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                                    .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                    .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                    .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                    .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                    .setMultipartParameter("remarks", remark.getText().toString().trim())
                                    .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                    .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                    .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        // Neither profile nor company image; this request carries
                                        // only car_image_1. The response is handled as in the
                                        // first request.
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            if (result != null) {
                                                try {
                                                    Log.v("register", result);
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    // A reply without a success key throws in getInt and
                                                    // is treated like unreadable JSON: the dialog is
                                                    // dismissed and nothing is shown.
                                                    if (jsonObject.getInt("success") == 1) {
                                                        createDriverAccount();
                                                    } else {
                                                        AppDialog.getInstance().dismissDialog();
                                                        (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                .positiveText("OK").show();
                                                    }
                                                } catch (Exception ee) {
                                                    AppDialog.getInstance().dismissDialog();
                                                    ee.printStackTrace();
                                                }
                                            } else {
                                                AppDialog.getInstance().dismissDialog();
                                                Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else if (carImage2File != null) {
                            // Show dialog
                            AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                            // Web service
                            Ion.with(this)
                                    .load(WebServices.driver_register)
                                    .setMultipartFile("car_image_2", carImage2File)
                                    .setMultipartParameter("name", name.getText().toString().trim())
                                    .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                    .setMultipartParameter("email", email.getText().toString().trim())
                                    .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                    .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                                    .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                    .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                    .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                    .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                    .setMultipartParameter("remarks", remark.getText().toString().trim())
                                    .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                    .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                    .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        // Neither profile nor company image; this request carries
                                        // only car_image_2. The response is handled as in the
                                        // first request.
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            if (result != null) {
                                                try {
                                                    Log.v("register", result);
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    if (jsonObject.getInt("success") == 1) {
                                                        // The second step starts only here, after
                                                        // driver_register has accepted the data, so a
                                                        // rejected driver record never creates a login
                                                        // account.
                                                        createDriverAccount();
                                                    } else {
                                                        AppDialog.getInstance().dismissDialog();
                                                        (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                .positiveText("OK").show();
                                                    }
                                                } catch (Exception ee) {
                                                    AppDialog.getInstance().dismissDialog();
                                                    ee.printStackTrace();
                                                }
                                            } else {
                                                AppDialog.getInstance().dismissDialog();
                                                Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        } else {
                            // Show dialog
                            AppDialog.getInstance().showDialog(RegisterDriverActivity.this);
                            // Web service
                            Ion.with(this)
                                    .load(WebServices.driver_register)
                                    .setMultipartParameter("name", name.getText().toString().trim())
                                    .setMultipartParameter("licence_expiry_date", licenceExpiryDate + "")
                                    .setMultipartParameter("email", email.getText().toString().trim())
                                    .setMultipartParameter("latitude", gpsTracker.getLatitude() + "")
                                    .setMultipartParameter("longitude", gpsTracker.getLongitude() + "")
                                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                                    .setMultipartParameter("company_name", company_name.getText().toString().trim())
                                    .setMultipartParameter("vehicle_color", vehicle_color.getText().toString().trim())
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("car_model", vehicle_models.get(vehicle_model.getSelectedItemPosition()))
                                    .setMultipartParameter("vehical_id", Configs.vehicle_models_arrayList.get(vehicle_model.getSelectedItemPosition()).getId() + "")
                                    .setMultipartParameter("vehicle_brand", vehicle_brand.getText().toString().trim())
                                    .setMultipartParameter("cost1km", rate_first.getText().toString().trim())
                                    .setMultipartParameter("costpkm", rate_km.getText().toString().trim())
                                    .setMultipartParameter("remarks", remark.getText().toString().trim())
                                    .setMultipartParameter("passengers", allow_passengers.getText().toString().trim())
                                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(RegisterDriverActivity.this).getString("gcm_token", ""))
                                    .setMultipartParameter("licence_no", licence_no.getText().toString().trim())
                                    .setMultipartParameter("vehicle_registration_no", vehicle_registration_no.getText().toString().trim())
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        // No image was chosen, so every value goes as a multipart
                                        // text parameter. The response is handled as in the first
                                        // request.
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            if (result != null) {
                                                try {
                                                    Log.v("register", result);
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    if (jsonObject.getInt("success") == 1) {
                                                        createDriverAccount();
                                                    } else {
                                                        // The failure dialog shows the server's message with
                                                        // a single OK button that only closes it, leaving
                                                        // the form filled for another try.
                                                        AppDialog.getInstance().dismissDialog();
                                                        (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                .positiveText("OK").show();
                                                    }
                                                } catch (Exception ee) {
                                                    AppDialog.getInstance().dismissDialog();
                                                    ee.printStackTrace();
                                                }
                                            } else {
                                                AppDialog.getInstance().dismissDialog();
                                                Toast.makeText(RegisterDriverActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                } else {
                    // The password match is tested before the email, phone and password-length
                    // checks, so a mismatch is reported first even when those would also fail.
                    Toast.makeText(RegisterDriverActivity.this, "Password and confirm password does not match.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Show alert for GPS
                GPSTracker.showSettingsAlert(RegisterDriverActivity.this);
            }
        }
    }

    /**
     * Second step of sign-up, called from a driver_register success callback while the AppDialog
     * is still showing. It posts the login account to WebServices.regiURL with category "driver",
     * gender "M" and an empty referred_by, attaching the current profile file when one is set, and
     * passes the reply to handleResponse.
     */
    public void createDriverAccount() {
        // A tracker of its own supplies the coordinates here; the one built in signup is not
        // reused.
        final GPSTracker gpsTracker = new GPSTracker(this);
        // UserInfo gets the trimmed email before the request is sent, so it stays set even if this
        // registration then fails.
        UserInfo.setEmail(email.getText().toString().trim());

        // After a successful resize userProfilePath names the JPEG copy written by
        // saveBitmapResized, so the same file sent as image to driver_register is uploaded again;
        // if resizing failed it still names the picked file.
        if(userProfilePath!=null && !userProfilePath.equals("")) {
            Ion.with(this)
                    .load(WebServices.regiURL)
                    .setMultipartParameter("name", name.getText().toString().trim())
                    .setMultipartParameter("referred_by", "")
                    .setMultipartParameter("email", email.getText().toString().trim())
                    .setMultipartParameter("password", password.getText().toString().trim())
                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                    .setMultipartParameter("category", "driver")
                    .setMultipartParameter("latitude", "" + gpsTracker.getLatitude())
                    .setMultipartParameter("longitude", "" + gpsTracker.getLongitude())
                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("gcm_token",""))
                    .setMultipartParameter("gender", "M")
                    .setMultipartFile("image",new File(userProfilePath))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        // Dismisses the AppDialog shown in signup whatever the outcome, before
                        // handleResponse decides what to show.
                        @Override
                        public void onCompleted(Exception e, String result) {
                            AppDialog.getInstance().dismissDialog();
                            // String.valueOf turns a null result into the text "null", so Log.v is
                            // never handed a null message.
                            Log.v("register", String.valueOf(result));
                            handleResponse(result);
                        }
                    });
        }else{
            // Same parts as the branch above minus the image file, in a different order but with
            // the same names and values.
            Ion.with(this)
                    .load(WebServices.regiURL)
                    .setMultipartParameter("name", name.getText().toString().trim())
                    .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("gcm_token",""))
                    .setMultipartParameter("email", email.getText().toString().trim())
                    .setMultipartParameter("password", password.getText().toString().trim())
                    .setMultipartParameter("number", contact_no.getText().toString().trim())
                    .setMultipartParameter("referred_by", "")
                    .setMultipartParameter("latitude", "" + gpsTracker.getLatitude())
                    .setMultipartParameter("longitude", "" + gpsTracker.getLongitude())
                    .setMultipartParameter("category", "driver")
                    .setMultipartParameter("gender","M")
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            AppDialog.getInstance().dismissDialog();
                            Log.v("register",String.valueOf(result));
                            handleResponse(result);
                        }
                    });
        }

    }

    /**
     * Handles the regiURL reply. A null result gives the try-again toast; otherwise the first
     * element of the info array supplies name, number and id for UserInfo, the email is saved for
     * the login screen, LoginActivity is started and this screen finishes.
     */
    public void handleResponse(String result){
        if(result!=null) {
            try {
                JSONObject object = new JSONObject(result);
                // A reply without info, with an empty info array, or with name, number or id
                // missing throws and ends in the catch, so any unreadable reply is reported as an
                // existing email.
                JSONArray jarray = object.getJSONArray("info");
                JSONObject job = jarray.getJSONObject(0);
                UserInfo.setName(job.getString("name"));
                UserInfo.setPhonenumber(job.getString("number"));
                UserInfo.setId(job.getString("id"));
                // Stored as the string "0" for each newly registered driver.
                UserInfo.setComm_block("0");
                // Saves the login email under "CRUZER_PREF", with "type" set to false. The password
                // is not kept: the login screen asks for it.
                SharedPreferences sh = getSharedPreferences("CRUZER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sh.edit();
                edit.putString("loginemail", email.getText().toString().trim());
                // Clears any password kept under loginpass, so only the email is prefilled from
                // these preferences.
                edit.remove("loginpass");
                edit.putBoolean("type", false);
                // commit writes synchronously, so the email and type are stored before
                // LoginActivity is started.
                edit.commit();
                startActivity(new Intent(this, LoginActivity.class));
                Toast.makeText(this, "SignUp Successfully.", Toast.LENGTH_SHORT).show();
                // finish removes this screen, so going back from LoginActivity does not return to
                // the filled form.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                // Shown for every exception in the try, including a reply that is not JSON at all;
                // the text assumes a duplicate email.
                Toast.makeText(this, "Email Address already exist. Pls use different email address or try log in to your account", Toast.LENGTH_SHORT).show();

            }
        }else{
            Toast.makeText(this,R.string.try_agin,Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shown by selectDate. The chosen day plus 14 days is written to licenceExpiryDate as
     * yyyy/MM/dd; signup recomputes that field before sending.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR)-1;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Start one year back from today
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            // set keeps the current time of day and replaces only year, month and day; month is
            // zero-based, as the picker delivers it.
            c.set(year, month, day);
            // Adding 14 days rolls over months and years: picking the 25th of a 30-day month gives
            // the 9th of the following month.
            c.add(Calendar.DAY_OF_MONTH,14);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            // outputDate is only logged; the stored value below is formatted separately and yields
            // the same text.
            String outputDate = dateFormat.format(c.getTime());
            Log.v("New Date", outputDate);
            // MONTH is zero-based, so 1 is added, and the zero padding writes month index 0 as 01.
            licenceExpiryDate = String.format("%04d/%02d/%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE));
        }
    }

    /**
     * Shows a new picker fragment under the tag "datePicker" on each tap.
     */
    @OnClick(R.id.select_date)
    public void selectDate() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Offers camera or gallery for the slot given by chooseImage; the title is the same for all
     * four slots. The camera opens only when all three permissions are already granted; otherwise
     * the request for them is made and the user has to choose again.
     */
    void chooseImageDialog(final int chooseImage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Profile Picture");
        // Item order matters: which is 0 for the camera and 1 for the gallery in the switch below.
        builder.setItems(new CharSequence[]
                        {"Take a Photo", "Choose from Gallery"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // camera: result comes back with request code + 100
                                if (checkAndRequestPermissions()) {
                                    Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The snapshot has to be taken before setImageUri, which
                                    // replaces the chosen slot's path with the new capture file;
                                    // onActivityResult restores from it if the camera is
                                    // cancelled.
                                    pathsBeforeCamera = new String[]{userProfilePath, companyProfilePath, carImage1Path, carImage2Path};
                                    // setImageUri both builds the output file URI and stores its
                                    // path in the slot field, so after a successful shot the slot
                                    // already points at the captured file.
                                    imageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            setImageUri(chooseImage));

                                    imageIntent.putExtra("return-data", true);
                                    // Adding 100 marks a camera result, e.g. the profile slot's
                                    // 6969 becomes 7069.
                                    startActivityForResult(imageIntent, chooseImage + 100);
                                }
                                break;
                            case 1:
                                // gallery
                                Intent intent = new Intent();
                                // Any image MIME type; CATEGORY_OPENABLE limits the choice to
                                // content that can be opened as a stream.
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // Gallery results return under the plain slot code, and no path
                                // field changes until a picture actually comes back.
                                startActivityForResult(
                                        Intent.createChooser(
                                                intent,
                                                "Select Image"
                                        ),
                                        chooseImage);
                                break;
                        }
                    }
                });

        builder.show();
    }


    /**
     * Reserves a new file under the app folder on external storage, records its path in the field
     * for chooseImage and returns it as a file URI. It is called before the camera opens and again
     * by saveBitmapResized, so each call moves the slot to a fresh file; an unknown code changes
     * no field.
     */
    public Uri setImageUri(int chooseImage) {
        // Make sure the app folder exists on external storage
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Configs.FOLDER_NAME);
        if (!file.exists()) {
            file.mkdir();
        }
        // The current time in milliseconds makes names of the form image_<millis>_.jpg.
        String fName = new Date().getTime() + "_" + ".jpg";
        file = new File(Environment.getExternalStorageDirectory()
                + "/" + Configs.FOLDER_NAME + "/", "image_" + fName);
        Uri imgUri = Uri.fromFile(file);
        // Only the field for the given slot is changed; the other three keep their values.
        if(chooseImage == REQUEST_IMAGE_PRFILE){
            userProfilePath = file.getAbsolutePath();
        }else if(chooseImage == REQUEST_IMAGE1_COMPANY){
            companyProfilePath = file.getAbsolutePath();
        }else if(chooseImage == REQUEST_IMAGE11){
            carImage1Path = file.getAbsolutePath();
        }else if(chooseImage == REQUEST_IMAGE12){
            carImage2Path = file.getAbsolutePath();
        }
        return imgUri;
    }


    /**
     * Routes picker and camera results by request code: 6966 to 6969 from the gallery, 7066 to
     * 7069 from the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled gallery pick needs no undoing, because gallery paths are set only when a
        // picture comes back.
        if (resultCode == RESULT_CANCELED) {
            // A cancelled camera shot wrote no file to the path setImageUri reserved for it.
            if (requestCode >= REQUEST_IMAGE12 + 100 && pathsBeforeCamera != null) {
                // Order matches the snapshot taken in chooseImageDialog: profile, company, car 1,
                // car 2.
                userProfilePath = pathsBeforeCamera[0];
                companyProfilePath = pathsBeforeCamera[1];
                carImage1Path = pathsBeforeCamera[2];
                carImage2Path = pathsBeforeCamera[3];
            }
        } else {
            // Any result code other than RESULT_CANCELED reaches these branches, not only
            // RESULT_OK.
            if (requestCode == REQUEST_IMAGE_PRFILE) {
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                // A null path from FilePathPref.getPath makes equals throw inside this try, which
                // is caught and logged, leaving the slot unchanged.
                try {
                    if (!selectedImagePath.equals("")) {
                        userProfilePath = selectedImagePath;
                        // The slot first points at the picked file itself; resizeImageTask decodes
                        // it and, if that works, saveBitmapResized moves the slot to a JPEG copy.
                        resizeImageTask(REQUEST_IMAGE_PRFILE);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == REQUEST_IMAGE1_COMPANY){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        // Same steps as the profile slot, for the company picture, which is later
                        // decoded with the same 400 by 400 values.
                        companyProfilePath = selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE1_COMPANY);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else  if(requestCode == REQUEST_IMAGE11){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        // Car picture 1 follows the same steps but is decoded in resizeImageTask
                        // with the car values 480 and 640.
                        carImage1Path = selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE11);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == REQUEST_IMAGE12){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        // Car picture 2 follows the same steps and the same car decoding values as
                        // car picture 1.
                        carImage2Path = selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE12);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }  else if (requestCode == REQUEST_IMAGE_PRFILE + 100) {
                // from camera
                try {
                    try {
                        // No path is read from data here: the camera wrote to the file whose path
                        // setImageUri already stored in the slot, and resizeImageTask decodes that
                        // file.
                        resizeImageTask(REQUEST_IMAGE_PRFILE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            }else if (requestCode == REQUEST_IMAGE1_COMPANY + 100) {
                try {
                    try {
                        resizeImageTask(REQUEST_IMAGE1_COMPANY);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            } else if (requestCode == REQUEST_IMAGE11 + 100) {
                try {
                    try {
                        resizeImageTask(REQUEST_IMAGE11);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            } else if (requestCode == REQUEST_IMAGE12 + 100) {
                try {
                    try {
                        resizeImageTask(REQUEST_IMAGE12);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            }
        }
        // The superclass still receives every result, including the image codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Decodes the slot's current file off the main thread behind a progress dialog, then hands the
     * bitmap to saveBitmapResized on the main thread. A null bitmap leaves the slot on the
     * undecoded file and the preview unchanged.
     */
    void resizeImageTask(final int requestChooseImage) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // setCancelable(false) keeps the user from dismissing it while decoding runs;
                // onPostExecute closes it.
                progressDialog = new ProgressDialog(RegisterDriverActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;
                try {
                    // Every caller passes the base slot code, so each test is decided by its first
                    // comparison. Profile and company files get 400 and 400, car files 480 and
                    // 640, and the slot's path field is read at this moment on the background
                    // thread.
                    if (REQUEST_IMAGE_PRFILE == requestChooseImage || REQUEST_IMAGE_PRFILE == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(userProfilePath, 400, 400);
                    else if (REQUEST_IMAGE1_COMPANY == requestChooseImage || REQUEST_IMAGE1_COMPANY == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(companyProfilePath, 400, 400);
                    else if (REQUEST_IMAGE11 == requestChooseImage || REQUEST_IMAGE11 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(carImage1Path, 480, 640);
                    else if (REQUEST_IMAGE12 == requestChooseImage || REQUEST_IMAGE12 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(carImage2Path, 480, 640);


                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // After an exception bitmap is still null, so onPostExecute skips saving.
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Runs on the main thread, so the dialog is closed here whether or not decoding
                // worked.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (bitmap != null) {
                    // Passing the same slot code lets saveBitmapResized pick both the path field
                    // to move and the preview view to fill.
                    saveBitmapResized(bitmap,requestChooseImage);

                } else
                    System.out.println("Bitamp is null to geeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
            }
        }.execute();
    }

    /**
     * Writes the bitmap to a new file from setImageUri, which also moves the slot's path field to
     * that file, then loads the file into the slot's preview with Picasso. The earlier picture
     * file is left in place.
     */
    void saveBitmapResized(Bitmap bitmap,int requestChooseImage) {

        String imgUrl = "";
        try {
            // From here on the slot field names this new file, which signup will upload, even if
            // the write below fails.
            imgUrl = setImageUri(requestChooseImage).getPath();
            FileOutputStream out = null;
            out = new FileOutputStream(new File(imgUrl));

            // JPEG quality 75 on a scale of 0 to 100; the file at imgUrl then holds the re-encoded
            // image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The preview is loaded even when saving failed
            if (REQUEST_IMAGE_PRFILE == requestChooseImage) {
                // Profile and company previews get RoundedTransformation; the car previews below
                // are loaded unchanged.
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(user_profile);
            }else if (REQUEST_IMAGE1_COMPANY == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(company_profile);
            } else if (REQUEST_IMAGE11 == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).into(car_image_1);
            }else if (REQUEST_IMAGE12 == requestChooseImage){
                Picasso.with(this).load(new File(imgUrl)).into(car_image_2);
            }
        }
    }

    /**
     * Checks the camera, read-storage and write-storage permissions. Any missing ones are
     * requested together under code 145 and false is returned; true comes back only when all three
     * are already granted. With only the camera granted, the two storage permissions are
     * requested.
     */
    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 145);
            return false;
        }
        return true;
    }

    /**
     * Only code 145 is handled. Granting does not relaunch the camera; the user has to pick Take a
     * Photo again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 145:
                // Only the first entry of grantResults is tested, so the toast follows the first
                // permission in the request; an empty array, as when the request is interrupted,
                // also shows it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Missing Required permission to grant access", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
