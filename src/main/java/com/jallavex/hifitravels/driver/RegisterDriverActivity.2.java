package com.jallavex.hifitravels.driver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.customer.AppSettingItem;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * This class is used to register the driver using the web service.
 */
public class RegisterDriverActivity extends BaseActivity {
    /**
     * Spinner labels, indexed by the spinner's selected position. The request reads the same
     * position from Configs.vehicle_models_arrayList for vehical_id, so both lists must hold the
     * same models in the same order. If they drift apart, car_model and vehical_id name different
     * vehicles in the same request.
     */
    ArrayList<String> vehicle_models = new ArrayList<String>();
    /**
     * Local paths of the chosen images. Null or empty means no image; signup turns each non-empty
     * path into a File, and which ones are set decides the request variant.
     */
    String userProfilePath, carImage1Path, carImage2Path;
    /**
     * Same rule as the paths above: only a non-empty value adds the company_image part.
     */
    String companyProfilePath;

    /**
     * Views bound by Butter Knife from the layout. signup reads every one of them, so binding must
     * have happened before the button can fire.
     */
    @Bind(R.id.name)
    EditText name;
    /**
     * Must be non-blank after trimming and pass Util.validEmail; sent trimmed as email.
     */
    @Bind(R.id.email)
    EditText email;
    /**
     * Sent as company_name in every request, but left out of the all-empty test, so it may be
     * blank.
     */
    @Bind(R.id.company_name)
    EditText company_name;
    /**
     * Checked for a match with confirm_password and for a minimum of 4 characters, compared
     * untrimmed. It is not one of the request's multipart parameters.
     */
    @Bind(R.id.password)
    EditText password;
    /**
     * Must equal password exactly, case and spaces included; on a mismatch the mismatch toast is
     * shown and no other field is checked.
     */
    @Bind(R.id.confirm_password)
    EditText confirm_password;
    /**
     * Needs at least 10 characters counted before trimming, so spaces and separators count toward
     * the minimum; sent trimmed as number.
     */
    @Bind(R.id.contact_no)
    EditText contact_no;
    /**
     * The selected position indexes both vehicle_models and Configs.vehicle_models_arrayList. With
     * nothing selected the position is -1 and get throws IndexOutOfBoundsException, so the spinner
     * needs at least one entry before signup can build a request.
     */
    @Bind(R.id.vehicle_model)
    Spinner vehicle_model;
    @Bind(R.id.vehicle_brand)
    EditText vehicle_brand;
    @Bind(R.id.vehicle_color)
    EditText vehicle_color;
    /**
     * Sent as cost1km, trimmed, with no numeric check here.
     */
    @Bind(R.id.rate_first)
    EditText rate_first;
    /**
     * Sent as costpkm, trimmed, with no numeric check here.
     */
    @Bind(R.id.rate_km)
    EditText rate_km;
    /**
     * Sent as remarks; not in the all-empty test, so it may be blank.
     */
    @Bind(R.id.remark)
    EditText remark;
    /**
     * Sent as passengers, trimmed, with no numeric check here.
     */
    @Bind(R.id.allow_passengers)
    EditText allow_passengers;
    /**
     * Sent as licence_no, trimmed.
     */
    @Bind(R.id.licence_no)
    EditText licence_no;
    /**
     * Sent as vehicle_registration_no, trimmed.
     */
    @Bind(R.id.vehicle_registration_no)
    EditText vehicle_registration_no;
    /**
     * Licence expiry date as text in yyyy/MM/dd form, rewritten on every signup press before the
     * field checks run. Being static, one value is shared by all instances of this activity and
     * outlives any one of them.
     */
    public static String time_long = "";

    /**
     * This method is called on click event of sign up button and it will call web service for driver register.
     */
    @OnClick(R.id.signup)
    public void signup() {
        // Created before the checks so that canGetLocation decides whether anything is validated
        // or sent. Latitude and longitude are read from it later, while each request is built.
        GPSTracker gpsTracker = new GPSTracker(RegisterDriverActivity.this);

        // Starts from the current date and time; the day count is added to it below.
        Calendar c = Calendar.getInstance();
        // Fallback of one day, kept when the setting is missing, empty or cannot be parsed.
        int days = 1;
        try {
            // Looked up by the exact name "Driver License Expire"; its value is read as a count of
            // days.
            AppSettingItem appSettingItem = Configs.getAppSettingByName("Driver License Expire");
            // A null or empty value keeps the fallback without attempting a parse.
            if (appSettingItem.getValue() != null && !appSettingItem.getValue().equals("")) {
                // Parses the day count, so "30" gives 30. A value with spaces or other characters,
                // such as " 30" or "30d", throws NumberFormatException, which the catch absorbs
                // with days still 1. A negative value parses and moves the date backwards.
                days = Integer.valueOf(appSettingItem.getValue());
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the setting is only logged; days then stays 1
            // and the finally block still runs.
            e.printStackTrace();
        } finally {
            // Everything from here on runs inside finally, so the date is computed and the form is
            // handled whether or not the setting could be read. Calendar carries over into later
            // months and years: adding 30 days on day 15 of a 31-day month lands on day 14 of the
            // next month.
            c.add(Calendar.DATE, days);  // number of days to add
            // yyyy/MM/dd zero-pads month and day to two digits, so the ninth day of the third
            // month is written 03/09 after the year.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            String time_date = df.format(c.getTime());
            // Logs the computed expiry date under the tag "New Date".
            Log.v("New Date", time_date);
            // Stored before any field check, so the all-empty test and every request below read
            // this freshly computed date rather than one left over from an earlier press.
            time_long = time_date;

            // Each File stays null when its path is null or empty. The branches below test the car
            // image Files, and the profile and company paths under the same conditions, so every
            // File attached in a branch is non-null.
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

            // Without a location no field is checked and no request is made; only the settings
            // alert is shown.
            if (gpsTracker.canGetLocation()) {
                // If all fields are empty
                if (name.getText().toString().equals("") && email.getText().toString().equals("") && password.getText().toString().equals("")
                        && contact_no.getText().toString().equals("") && vehicle_color.getText().toString().equals("")
                        && vehicle_brand.getText().toString().equals("") && rate_first.getText().toString().equals("") && rate_km.getText().toString().equals("")
                        && allow_passengers.getText().toString().equals("") && RegisterDriverActivity.time_long.equals("") && licence_no.getText().toString().equals("")
                        && vehicle_registration_no.getText().toString().equals("")) {
                    // Shown only when every listed field is empty, compared without trimming, so
                    // one field holding even a space moves on to the password comparison.
                    // company_name and remark are not part of this test.
                    Toast.makeText(RegisterDriverActivity.this, "All field's are required !", Toast.LENGTH_SHORT).show();
                } else if (confirm_password.getText().toString().equals(password.getText().toString())) {
                    // If email field is empty
                    if (email.getText().toString().trim().equals("")) {
                        // Reached only when the two passwords matched. The checks run in this
                        // order and stop at the first failure, so one toast appears per press.
                        // Email is tested after trimming here, so spaces alone count as empty.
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
                        // Sixteen request variants follow: four cases for the profile and company
                        // images (both, profile only, company only, neither), each split four ways
                        // for the car images (both, first only, second only, none). A variant adds
                        // a multipart file only for an image whose path was non-empty, so a null
                        // File is never passed to setMultipartFile. The text parameters and the
                        // response handler are copied into every variant, so a change to any of
                        // them has to be made in all sixteen.
                        if (userProfilePath != null && !userProfilePath.equals("") && companyProfilePath != null && !companyProfilePath.equals("")) { // If profile and company images are not empty
                            // Both profile and company images are present, and both car images
                            // too; this request carries all four files.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Ion calls this once the request finishes. On failure
                                            // result is null and e carries the error; on success
                                            // result holds the response body as text.
                                            @Override
                                            public void onCompleted(Exception e, String result) {
                                                // A null result, as on a failed request, ends the
                                                // handler with no message and no call to
                                                // dismissDialog.
                                                if (result != null) {
                                                    try {
                                                        // The raw response text is logged under the tag
                                                        // "register".
                                                        Log.v("register", result);
                                                        // Throws JSONException when the response is not a
                                                        // JSON object, which lands in the catch below.
                                                        JSONObject jsonObject = new JSONObject(result);
                                                        // Only a success value of exactly 1 counts as
                                                        // registered; any other number shows the server's
                                                        // message instead. getInt also accepts a numeric
                                                        // string such as "1". A missing key throws
                                                        // JSONException, which goes to the catch below.
                                                        if (jsonObject.getInt("success") == 1) {
                                                            // The progress dialog is not dismissed on this path.
                                                            createDriverAccount();
                                                        } else {
                                                            // The progress dialog is closed before the server's
                                                            // message is shown in its own dialog.
                                                            // getString("message") throws when the key is
                                                            // missing, which also ends in the catch.
                                                            AppDialog.getInstance().dismissDialog();
                                                            (new MaterialDialog.Builder(RegisterDriverActivity.this)).content(jsonObject.getString("message"))
                                                                    .positiveText("OK").show();
                                                        }
                                                    } catch (Exception ee) {
                                                        // A response that is not JSON, or lacks the success
                                                        // or message key, closes the progress dialog and
                                                        // shows nothing else; the trace is only printed.
                                                        AppDialog.getInstance().dismissDialog();
                                                        ee.printStackTrace();
                                                    }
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_1, image and company_image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_2, image and company_image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries image and company_image, and no car
                                            // image.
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
                                                }
                                            }
                                        });
                            }
                        } else if (userProfilePath != null && !userProfilePath.equals("")) { // If user profile image is not empty
                            // Profile image without company image: image is attached,
                            // company_image never is, and company_name is still sent as text.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_1, car_image_2 and image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_1 and image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_2 and image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries only the image file.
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
                                                }
                                            }
                                        });
                            }
                        } else if (companyProfilePath != null && !companyProfilePath.equals("")) { // if company profile image is not empty
                            // Company image without profile image: company_image is attached and
                            // image is left out.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_1, car_image_2 and
                                            // company_image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_1 and company_image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries car_image_2 and company_image.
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
                                        .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                            // Same response handling as the first request. This
                                            // one carries only the company_image file.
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
                                    .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                        // response is handled as in the first request, except that
                                        // a parse failure only prints the trace.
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
                                                    ee.printStackTrace();
                                                }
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
                                    .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                        // first request, except that a parse failure only prints
                                        // the trace.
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
                                                    ee.printStackTrace();
                                                }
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
                                    .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                        // first request, except that a parse failure only prints
                                        // the trace.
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
                                                    ee.printStackTrace();
                                                }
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
                                    .setMultipartParameter("licence_expiry_date", time_long + "")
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
                                        // request, except that a parse failure only prints the
                                        // trace.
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
                                                    ee.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                } else {
                    Toast.makeText(RegisterDriverActivity.this, "Password and confirm password does not match.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Show alert for GPS
                GPSTracker.showSettingsAlert(RegisterDriverActivity.this);
            }
        }
    }
}
