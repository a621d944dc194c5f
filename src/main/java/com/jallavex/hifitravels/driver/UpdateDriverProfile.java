/*
 * Lets a driver view and edit their profile. On creation it fetches the profile and fills the
 * form, then fetches the vehicle model list and selects the driver's model in the spinner, with
 * one progress dialog spanning both requests. Edits are sent in one multipart request unless the
 * referrer flag blocks them. Pictures take a separate path: a chooser starts the camera or gallery
 * with a request code per picture, the result is decoded off the main thread, written to a new
 * JPEG and uploaded on its own. The seek bar and the notification checkbox are stored only in
 * default shared preferences.
 */
package com.jallavex.hifitravels.driver;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.utils.FilePathPref;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.view.CircleImageView;
import com.jallavex.hifitravels.view.RoundedTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class UpdateDriverProfile extends BaseActivity {
    @Bind(R.id.name)
    EditText name;
    /**
     * Static so the nested DatePickerFragment, which has no activity reference of its own, can
     * write the chosen date into it.
     */
    static TextView select_date;
    @Bind(R.id.licence_no)
    EditText licence_no;
    @Bind(R.id.rate_first)
    EditText rate_first;
    @Bind(R.id.rate_km)
    EditText rate_km;
    @Bind(R.id.allow_passengers)
    EditText allow_passengers;
    @Bind(R.id.vehicle_registration_no)
    TextView vehicle_registration_no;
    @Bind(R.id.vehicle_color)
    EditText vehicle_color;
    @Bind(R.id.vehicle_model)
    Spinner vehicle_model;
    @Bind(R.id.email)
    EditText email;
    @Bind(R.id.vehicle_brand)
    EditText vehicle_brand;
    @Bind(R.id.contact_no)
    EditText contact_no;
    @Bind(R.id.company_name)
    EditText company_name;
    @Bind(R.id.company_profile)
    CircleImageView company_profile;
    @Bind(R.id.user_profile)
    CircleImageView user_profile;
    @Bind(R.id.car_image_2)
    ImageView car_image_2;
    @Bind(R.id.car_image_1)
    ImageView car_image_1;
    /**
     * Set when the fetched profile's referrer matches the fixed value; while true, updateProfile
     * shows a blocking dialog instead of sending anything.
     */
    boolean isHiFi=false;
    /**
     * Gallery request codes. A camera request uses the same code plus 100, so 6969 becomes 7069.
     * The four base codes span 6966 to 6969 and the camera codes 7066 to 7069, so the two ranges
     * never overlap and onActivityResult can tell the sources apart.
     */
    private static final int REQUEST_IMAGE_PRFILE=6969;
    private static final int REQUEST_IMAGE1_COMPANY=6967;
    private static final int REQUEST_IMAGE11=6968;
    private static final int REQUEST_IMAGE12=6966;
    private SeekBar seekBar;
    CheckBox chkNotificationOn;
    /**
     * Floor and starting value of the seek bar, in seconds; the current value is stored under the
     * driver_value key.
     */
    public static final int default_radius = 60;
    public static final String driver_value = "driver_value";
    /**
     * Maximum used when nothing has been stored under driver_max_value.
     */
    public static final int default_max_radius = 3600;
    public static final String driver_max_value = "driver_max_value";
    public static final String isNotificationSoundOn = "noti_on";


    /**
     * Parallel lists filled by getvehiclemodels: spinner position i maps to vehicle_models[i] and
     * vehicle_ids[i], which updateProfiledata relies on when it sends the model name and id.
     */
    List<String> vehicle_models=new ArrayList<>();
    List<String> vehicle_ids=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_update_profile);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.incrementProgressBy(2);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UpdateDriverProfile.this);
        // The maximum is set before the progress, because setProgress clamps to the current max; a
        // stored value above the default would otherwise be cut down.
        seekBar.setMax(preferences.getInt(driver_max_value, default_max_radius));
        chkNotificationOn = (CheckBox)findViewById(R.id.chkNotificationOn);
        chkNotificationOn.setChecked(preferences.getBoolean(isNotificationSoundOn,false));

        // With nothing stored, the bar starts at the 60 second floor.
        int value = preferences.getInt(driver_value, default_radius);
        seekBar.setProgress(value);

        ((TextView) findViewById(R.id.seconds)).setText(value + " Seconds");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Values below the floor snap back to 60. That setProgress call fires this
                // listener again with 60, which then updates the label, so dragging to 40 shows 60
                // Seconds.
                if (progress < default_radius) {
                    seekBar.setProgress(default_radius);
                } else {
                    ((TextView) findViewById(R.id.seconds)).setText(progress + " Seconds");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is stored once the user lets go, so the preference holds whatever the
                // bar shows at release.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UpdateDriverProfile.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(driver_value, seekBar.getProgress());
                editor.apply();
            }
        });

        // Reassigns the static label on every creation, so the date fragment always writes to the
        // current screen's view.
        select_date= (TextView) findViewById(R.id.select_date);

        showBackNevigation();
        // Starts the two chained network loads; the dialog opened there closes only when the model
        // list answers.
        getDriverProfile();

        chkNotificationOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is stored at once; there is no separate save step for this setting.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UpdateDriverProfile.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(isNotificationSoundOn,isChecked);
                editor.apply();
            }
        });

    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Requests the profile for the stored account email; the reply's location array carries the
     * profile as its first element. Every field is read with getAsString, so a missing or
     * JSON-null key throws, and the catch skips every field after it.
     */
    public void getDriverProfile(){
        AppDialog.getInstance().showDialog(this);
        Ion.with(UpdateDriverProfile.this).load(WebServices.get_driver_profile).
                setBodyParameter("email", UserInfo.getEmail()).
                asJsonObject().
                setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Stays empty when the reply is null, empty or fails to parse, so
                        // getvehiclemodels keeps index 0 unless some model id is itself empty.
                        String vehical_id="";
                        try {
                            if(result!=null){
                                JsonArray array=result.get("location").getAsJsonArray();
                                if(array.size()>0){
                                    JsonObject driver_profile=array.get(0).getAsJsonObject();
                                    name.setText(driver_profile.get("name").getAsString());
                                    email.setText(driver_profile.get("email").getAsString());
                                    company_name.setText(driver_profile.get("company_name").getAsString());
                                    contact_no.setText(driver_profile.get("number").getAsString());
                                    rate_km.setText(driver_profile.get("cost").getAsString());
                                    rate_first.setText(driver_profile.get("cost1km").getAsString());
                                    // Only a case-insensitive match of the fixed referrer value
                                    // sets isHiFi; nothing here sets it back to false.
                                    if(driver_profile.get("referred_by").getAsString()!=null&&!driver_profile.get("referred_by").getAsString().equals("")){
                                        if(driver_profile.get("referred_by").getAsString().equalsIgnoreCase("hifitravels")){
                                            isHiFi=true;
                                        }
                                    }
                                    driver_profile.get("car_model").getAsString();

                                    // An empty image name keeps whatever the layout shows;
                                    // otherwise the name is appended to the user image base
                                    // address and drawn rounded.
                                    if(!driver_profile.get("profile_image").getAsString().equals("")){
                                        String profile_image= WebServices.user_images+driver_profile.get("profile_image").getAsString();
                                        Picasso.with(UpdateDriverProfile.this)
                                                .load(profile_image)
                                                .transform(new RoundedTransformation()).into(user_profile);
                                    }

                                    if(!driver_profile.get("company_image").getAsString().equals("")){
                                        String companyImage= WebServices.user_images+driver_profile.get("company_image").getAsString();
                                        Picasso.with(UpdateDriverProfile.this)
                                                .load(companyImage)
                                                .transform(new RoundedTransformation()).into(company_profile);
                                    }

                                    String licence_date=driver_profile.get("licence_expiry_date").getAsString();
                                    if(!licence_date.equals("")){
                                        select_date.setText(licence_date);
                                    }else{
                                        select_date.setText("");
                                    }

                                    // The info string is read by position: split on commas, part 0
                                    // is the brand, part 2 holds the colour after a colon, and
                                    // part 3 starts with the passenger count before a space. For
                                    // example "Brand, x, Colour:Red, 4 seats" gives Brand, Red and
                                    // 4. Fewer than four parts, or no colon in part 2, throws, and
                                    // the catch leaves the later fields unset.
                                    String[] info=driver_profile.get("info").getAsString().split(",");
                                    vehicle_brand.setText(info[0]);
                                    String[] color=info[2].split(":");
                                    vehicle_color.setText(color[1]);
                                    String[] passengers=info[3].trim().split(" ");
                                    allow_passengers.setText(passengers[0]);
                                    // Car image names are appended to the car image base even when
                                    // empty; a load that fails shows the logo in that slot
                                    // instead.
                                    String car_image_1= WebServices.car_images+driver_profile.get("car_image_1").getAsString();
                                    String car_image_2= WebServices.car_images+driver_profile.get("car_image_2").getAsString();
                                    Log.v("image 1",car_image_1);
                                    Log.v("image 2",car_image_2);

                                    Picasso.with(UpdateDriverProfile.this)
                                            .load(car_image_1)
                                            .into(UpdateDriverProfile.this.car_image_1, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    UpdateDriverProfile.this.car_image_1.setImageResource(R.drawable.logo_new);

                                                }
                                            });
                                    Picasso.with(UpdateDriverProfile.this)
                                            .load(car_image_2)
                                            .into(UpdateDriverProfile.this.car_image_2, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {

                                                }

                                                @Override
                                                public void onError() {
                                                    UpdateDriverProfile.this.car_image_2.setImageResource(R.drawable.logo_new);
                                                }
                                            });

                                    ((TextView) findViewById(R.id.vehicle_registration_no)).setText(driver_profile.get("vehicle_registration_no").getAsString());
                                    // Read last, so any earlier parse failure leaves vehical_id
                                    // empty.
                                    vehical_id=driver_profile.get("vehical_id").getAsString();

                                }

                            }

                        }catch (Exception ee){
                            ee.printStackTrace();
                        }
                        // Also when the profile could not be read: the models load and their reply closes the dialog.
                        getvehiclemodels(vehical_id);
                    }
                });

    }


    /**
     * Loads every taxi model and fills the spinner. model_position ends as the index of the last
     * model whose id equals vehicleId, or 0 when none does; for example ids [1, 4, 7] with
     * vehicleId "4" select index 1.
     */
    public void getvehiclemodels(final String vehicleId){
        Ion.with(this)
                .load(WebServices.getTaxiModels)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Closes the dialog opened by getDriverProfile, and does so before any
                        // parsing, so it also closes when this request fails.
                        AppDialog.getInstance().dismissDialog();
                        int model_position=0;
                        // A null reply leaves the spinner without an adapter, so its selected
                        // position stays -1 and updateProfile refuses the form.
                        if(result!=null){
                            Log.v("model",result.toString());
                            JsonArray array=result.get("result").getAsJsonArray();
                            for(int i=0;i<array.size();i++){
                                JsonObject json=array.get(i).getAsJsonObject();
                                // Items are appended to the lists; in the shown code this runs
                                // once per activity creation, after the profile request.
                                vehicle_models.add(json.get("name").getAsString());
                                vehicle_ids.add(json.get("id").getAsString());
                                if(json.get("id").getAsString().equals(vehicleId)){
                                    model_position=i;
                                }
                            }

                            // The adapter shows the vehicle_models list itself, so spinner
                            // positions line up with vehicle_ids.
                            ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(UpdateDriverProfile.this, android.R.layout.simple_spinner_item, vehicle_models);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            vehicle_model.setAdapter(spinnerArrayAdapter);

                            // Selection is set after the adapter, since positions only exist once
                            // the items are in place.
                            vehicle_model.setSelection(model_position);

                        }

                    }
                });

    }


    @OnClick(R.id.cancel)
    public void onCancel() {


        // Only a value above the floor is stored here; onStopTrackingTouch already stores the
        // value after each drag.
        if (seekBar.getProgress() > default_radius) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UpdateDriverProfile.this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(driver_value, seekBar.getProgress());
            editor.apply();
        }
        onBackPressed();
    }

    /**
     * Each picker handler passes its own request code, which later picks the path field, the
     * decode size and the upload field name.
     */
    @OnClick(R.id.user_profile)
    public void selectUserProfile(){

        chooseImageDialog(REQUEST_IMAGE_PRFILE);

    }

    @OnClick(R.id.car_image_1)
    public void selectCarImage(){

        chooseImageDialog(REQUEST_IMAGE11);

    }

    @OnClick(R.id.car_image_2)
    public void selectCarImage2(){

        chooseImageDialog(REQUEST_IMAGE12);

    }

    @OnClick(R.id.update_profile)
    public void updateProfile(){
        // Referred drivers cannot edit. Others need a usable location and every listed field
        // non-empty, including a spinner selection; company name is sent but not required.
        if(!isHiFi){
            GPSTracker gpsTracker=new GPSTracker(this);
            // Location is required because the update carries the current latitude and longitude.
            if(gpsTracker.canGetLocation()){
                if(name.getText().toString().equals("")
                        ||email.getText().toString().equals("")
                        ||contact_no.getText().toString().equals("")
                        ||vehicle_color.getText().toString().equals("")
                        ||vehicle_brand.getText().toString().equals("")
                        ||rate_first.getText().toString().equals("")
                        ||rate_km.getText().toString().equals("")
                        ||allow_passengers.getText().toString().equals("")
                        ||vehicle_model.getSelectedItemPosition()<0){
                    Toast.makeText(UpdateDriverProfile.this,"All field's are required !",Toast.LENGTH_SHORT).show();
                }else{
                    updateProfiledata(gpsTracker);
                }
            }else{
                GPSTracker.showSettingsAlert(this);
            }



        }else{
            // The blocked case only informs; nothing is sent and the form keeps its edits.
            AlertDialog.Builder alertDialog=new AlertDialog.Builder(UpdateDriverProfile.this);
            alertDialog.setTitle("Blocked Update");
            alertDialog.setMessage("Pls contact Admin Office to edit your Profile. Tks.");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }


    }

    /**
     * Uploads one picture under the given multipart field name, one of profile, company_image,
     * car_image_1 or car_image_2, with action update_image_only. It is keyed by the email
     * currently in the form, not the stored account email.
     */
    public void uploadFile(String action,File file){
        AppDialog.getInstance().showDialog(this);
        Ion.with(UpdateDriverProfile.this).load(WebServices.update_driver_profile_new).
                setMultipartFile(action, file).
                setMultipartParameter("action", "update_image_only").
                setMultipartParameter("email", email.getText().toString().trim()).
                asString().
                setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // The dialog closes before the reply is checked, so it also closes when
                        // the request fails with a null result.
                        AppDialog.getInstance().dismissDialog();

                        if (result != null) {
                            try {
                                Log.v("register", result);
                                JSONObject object = new JSONObject(result);
                                // getInt throws when success is missing or not numeric; the catch
                                // only logs, so no message appears in that case.
                                if (object.getInt("success") == 1) {
                                    Toast.makeText(UpdateDriverProfile.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(UpdateDriverProfile.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }


                        }

                    }
                });
    }

    /**
     * Sends the whole form plus the current coordinates in one multipart request. Model name and
     * id come from the parallel lists at the spinner position, which updateProfile has checked is
     * not -1. A success value of 1 means saved; any other value shows the server's message, and a
     * null reply shows nothing.
     */
    public void updateProfiledata(GPSTracker gpsTracker){
        AppDialog.getInstance().showDialog(this);

        Ion.with(UpdateDriverProfile.this).load(WebServices.update_driver_profile_new).
                setMultipartParameter("name",name.getText().toString().trim() ).
                setMultipartParameter("email", email.getText().toString().trim()).
                setMultipartParameter("company_name",company_name.getText().toString().trim() ).
                setMultipartParameter("latitude",gpsTracker.getLatitude()+"" ).
                setMultipartParameter("longitude",gpsTracker.getLongitude()+"" ).
                setMultipartParameter("number",contact_no.getText().toString().trim() ).
                setMultipartParameter("vehicle_color",vehicle_color.getText().toString().trim() ).
                setMultipartParameter("vehicle_brand",vehicle_brand.getText().toString().trim() ).

                setMultipartParameter("car_model",vehicle_models.get(vehicle_model.getSelectedItemPosition()) ).
                setMultipartParameter("vehicle_id",vehicle_ids.get(vehicle_model.getSelectedItemPosition()) ).
                setMultipartParameter("vehicle_brand",vehicle_brand.getText().toString().trim() ).
                setMultipartParameter("cost1km",rate_first.getText().toString().trim() ).
                setMultipartParameter("costpkm",rate_km.getText().toString().trim() ).
                setMultipartParameter("passengers",allow_passengers.getText().toString().trim()).
                asString().
                setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        AppDialog.getInstance().dismissDialog();

                        if (result != null) {
                            try {
                                Log.v("register", result);
                                JSONObject object = new JSONObject(result);
                                if (object.getInt("success") == 1) {
                                    Toast.makeText(UpdateDriverProfile.this, "Profile updated successfully", Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(UpdateDriverProfile.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }


                        }

                    }
                });
    }

    @OnClick(R.id.company_profile)
    public void selectCompanyProfile(){
        chooseImageDialog(REQUEST_IMAGE1_COMPANY);

    }

    /**
     * Opens the licence date picker; the chosen date goes into the static select_date label.
     */
    public void selectDate(){
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");

    }
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Default the picker to today's date one year back
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR)-1;
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Calendar months count from 0, hence month+1: year Y with month index 2 and day 5 gives
         * the text Y/3/5, without zero padding.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String strThatDay = (year) +"/"+( month+1) + "/" + day;

            select_date.setText(strThatDay);
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy/MM/dd");
            try {
                formatter.parse(strThatDay);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Offers camera or gallery. The camera intent writes into a new file from setImageUri and uses
     * code+100; the gallery intent uses the bare code. When permissions are missing the camera is
     * not started and the user has to choose again after granting them.
     */
    void chooseImageDialog(final int chooseImage) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Profile Picture");
        builder.setItems(new CharSequence[]
                        {"Take a Photo", "Choose from Gallery"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if(checkAndRequestPermissions()) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                            setImageUri(chooseImage));
                                    intent.putExtra("return-data", true);
                                    startActivityForResult(intent, chooseImage + 100);
                                }
                                break;
                            case 1:
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // The chooser wraps the open-file request; the picked file's Uri
                                // comes back in the result data for onActivityResult.
                                startActivityForResult(Intent.createChooser(intent, "Select Image"), chooseImage);
                                break;
                        }
                    }
                });

        builder.show();

    }
    /**
     * Path of the latest file for each picture, set by setImageUri or from a gallery result and
     * read by resizeImageTask.
     */
    String userProfilePath;
    String companyProfilePath;
    String carImage1Path;
    String carImage2Path;
    /**
     * Creates the app folder if needed and returns a file Uri named image_<millis>_.jpg inside it,
     * recording the absolute path in the field for the given code; any other code gets a Uri but
     * changes no field. saveBitmapResized calls it again, so the field then points at the resized
     * copy.
     */
    public Uri setImageUri(int chooseImage) {
        // Store image in the app folder on external storage
        File file = new File(Environment.getExternalStorageDirectory() + "/"+Configs.FOLDER_NAME);
        if(!file.exists()){
            file.mkdir();
        }
        Date date = new Date();
        String localUrl = date.getTime()
                + "_.jpg";
        File mFile = new File(Environment.getExternalStorageDirectory() + "/"+Configs.FOLDER_NAME+"/",
                "image_" + localUrl);
        Uri imgUri = Uri.fromFile(mFile);

        if(chooseImage==REQUEST_IMAGE_PRFILE){
            userProfilePath=mFile.getAbsolutePath();
        }else if(chooseImage==REQUEST_IMAGE1_COMPANY) {
            companyProfilePath = mFile.getAbsolutePath();
        }else if(chooseImage==REQUEST_IMAGE11) {
            carImage1Path = mFile.getAbsolutePath();
        }else if(chooseImage==REQUEST_IMAGE12) {
            carImage2Path = mFile.getAbsolutePath();
        }


        return imgUri;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than cancelled is handled. Gallery codes read the picked file's path
        // from data; camera codes rely on the path stored before the camera started.
        if (resultCode != RESULT_CANCELED) {

            if (requestCode == REQUEST_IMAGE_PRFILE) {
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    // An empty path means nothing usable came back; the stored path is kept and no
                    // resize starts.
                    if(!selectedImagePath.equals("")){
                        userProfilePath=selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE_PRFILE);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else  if (requestCode == REQUEST_IMAGE1_COMPANY) {
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if(!selectedImagePath.equals("")){
                        companyProfilePath=selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE1_COMPANY);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }else if (requestCode == REQUEST_IMAGE11) {
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if(!selectedImagePath.equals("")){
                        carImage1Path=selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE11);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
            else  if (requestCode ==  REQUEST_IMAGE12) {
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if(!selectedImagePath.equals("")){
                        carImage2Path=selectedImagePath;
                        resizeImageTask(REQUEST_IMAGE12);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }


            }


           else if ((REQUEST_IMAGE_PRFILE + 100) == requestCode) {
                try {

                    try {
                        resizeImageTask(REQUEST_IMAGE_PRFILE);
                    } catch (
                            Exception e
                            )

                    {
                        e.printStackTrace();
                    }

                }catch(Exception e){

                }finally {

                }

            }
            else if ((REQUEST_IMAGE1_COMPANY + 100) == requestCode) {
                try {

                    try {
                        resizeImageTask(REQUEST_IMAGE1_COMPANY);
                    } catch (
                            Exception e
                            )

                    {
                        e.printStackTrace();
                    }

                }catch(Exception e){

                }finally {

                }

            }
           else if ((REQUEST_IMAGE11 + 100) == requestCode) {
                try {

                    try {
                        resizeImageTask(REQUEST_IMAGE11);
                    } catch (
                            Exception e
                            )

                    {
                        e.printStackTrace();
                    }

                }catch(Exception e){

                }finally {

                }

            } else if ((REQUEST_IMAGE12 + 100) == requestCode) {
                try {

                    try {
                        resizeImageTask(REQUEST_IMAGE12);
                    } catch (
                            Exception e
                            )

                    {
                        e.printStackTrace();
                    }

                }catch(Exception e){

                }finally {

                }

            }


        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    Bitmap theBitmap;

    /**
     * Decodes the stored path off the main thread behind a non-cancelable progress dialog, then
     * saves and uploads the result on the main thread. Profile and company pictures are requested
     * at 400 by 400, car pictures at 480 by 640.
     */
    void resizeImageTask(final int requestChooseImage) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(UpdateDriverProfile.this);
                progressDialog.setCancelable(false);
                progressDialog.show();

            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    // Both the bare and the +100 form are accepted here, though onActivityResult
                    // passes only bare codes.
                    if ((REQUEST_IMAGE_PRFILE == requestChooseImage)||(REQUEST_IMAGE_PRFILE+100 == requestChooseImage)) {

                        return Configs.decodeFile(userProfilePath, 400, 400);


                    }
                    if ((REQUEST_IMAGE1_COMPANY == requestChooseImage) || ((REQUEST_IMAGE1_COMPANY+100) == requestChooseImage)) {


                        return Configs.decodeFile(companyProfilePath, 400, 400);
                    }
                    if ((REQUEST_IMAGE11 == requestChooseImage) || ((REQUEST_IMAGE11+100) == requestChooseImage)) {


                        return Configs.decodeFile(carImage1Path, 480, 640);
                    }
                    if ((REQUEST_IMAGE12 == requestChooseImage) || ((REQUEST_IMAGE12+100) == requestChooseImage)) {


                        return Configs.decodeFile(carImage2Path, 480, 640);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // Null for an unmatched code or a failed decode; onPostExecute then saves and
                // uploads nothing.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result != null) {
                    saveBitmapResized(result, requestChooseImage);
                } else {
                    System.out
                            .println("Bitamp is null to geeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
                }
            }

        }.execute();

    }


    /**
     * Writes the bitmap as JPEG at quality 75 to a fresh file, and the finally block then chooses
     * between the retry toast and showing plus uploading the file for the matching code.
     */
    @SuppressWarnings("deprecation")
    void saveBitmapResized(Bitmap bitmap, int requestChooseImage) {

        String imgUrl = "";
        boolean written = false;
        try {

            // A new file each time, so the camera or gallery original is left as it was and the
            // path field moves to this copy.
            imgUrl = setImageUri(requestChooseImage).getPath();
            FileOutputStream out = new FileOutputStream(new File(imgUrl));

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();
            // Set only after flush and close both succeed, so a failure at any step, out-of-memory
            // included, counts as not written.
            written = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {


            // A picture that could not be written is neither shown nor uploaded.
            if (!written) {
                Toast.makeText(this, R.string.try_agin, Toast.LENGTH_SHORT).show();
            } else if (REQUEST_IMAGE_PRFILE == requestChooseImage) {
                // Profile and company pictures are drawn rounded like the ones loaded from the
                // server; car pictures are drawn as they are.
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(user_profile);
                uploadFile("profile",new File(imgUrl));
            } else   if (REQUEST_IMAGE1_COMPANY == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(company_profile);
                uploadFile("company_image",new File(imgUrl));

            }else   if (REQUEST_IMAGE11 == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).into(car_image_1);
                uploadFile("car_image_1",new File(imgUrl));

            } else   if (REQUEST_IMAGE12 == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).into(car_image_2);
                uploadFile("car_image_2",new File(imgUrl));
            }

        }
    }

    /**
     * Returns true only when camera, read storage and write storage are all granted. Otherwise it
     * asks for just the missing ones under code 145 and returns false without waiting for the
     * answer.
     */
    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int read_external_storage= ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        int write_external_storage= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if(read_external_storage != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(write_external_storage != PackageManager.PERMISSION_GRANTED){
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // The answer arrives later in onRequestPermissionsResult; the camera is not started
            // from there.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 145);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 145:
                // Only the first requested permission's result is checked; an empty result, as
                // when the request is interrupted, also shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }else{

                    Toast.makeText(this, "Missing Required permission to grant access"
                            , Toast.LENGTH_LONG).show();

                }
                break;
        }
    }
}
