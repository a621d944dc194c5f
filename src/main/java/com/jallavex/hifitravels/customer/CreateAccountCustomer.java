/*
 * Runs customer registration. signUp checks the form field by field and posts a multipart request
 * to the registration endpoint. handleResponse turns the reply into UserInfo values and a stored
 * login email, then hands off to LoginActivity. The optional photo moves through
 * chooseImageDialog, onActivityResult, resizeImageTask and saveBitmapResized, each stage rewriting
 * profileImagePath, with previousImagePath as its fallback. signUp reads that field at submit time
 * and attaches the file only when it is non-empty.
 */
package com.jallavex.hifitravels.customer;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.utils.FilePathPref;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.jallavex.hifitravels.view.RoundedTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer sign-up screen: checks the form, optionally attaches a profile photo, registers with
 * the server, then stores the login email and opens the login screen.
 */
public class CreateAccountCustomer extends AppCompatActivity {

    @Bind(R.id.registrationEmail)
    EditText email;
    @Bind(R.id.registrationName)
    EditText name;
    @Bind(R.id.registrationPassword)
    EditText password;
    @Bind(R.id.registrationConfirmPassword)
    EditText confirm_password;
    @Bind(R.id.registrationPhnNumber)
    EditText mobile_no;
    /**
     * Absolute path of the picture to upload. It is null until setImageUri or a gallery pick sets
     * it, and signUp tests it to choose the request with or without an image part.
     */
    String profileImagePath;
    /**
     * The value profileImagePath held before the last setImageUri call. It is put back when a
     * capture is cancelled or the resized copy cannot be written.
     */
    String previousImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_customer);

        // Must follow setContentView: the generated binder looks up each view in the inflated
        // layout and fails if one is missing.
        ButterKnife.bind(this);

        List<String> list = Arrays.asList(getResources().getStringArray(R.array.referred_By));

    }

    @OnClick(R.id.registerSubmitBtn)
    public void signUp() {

        GPSTracker gpsTracker = new GPSTracker(this);
        // The request carries latitude and longitude, so nothing is validated or sent until the
        // device can report a location; otherwise the settings alert at the end is shown.
        if (gpsTracker.canGetLocation())
        {

            // The email is stored before validation, so UserInfo holds whatever was typed even
            // when a check below fails.
            UserInfo.setEmail(email.getText().toString().trim());

            int gender_selected;

            RadioGroup rg = (RadioGroup) findViewById(R.id.gender);
            // Any state other than the male button checked, including no button checked, maps to
            // 2.
            if(rg.getCheckedRadioButtonId() == R.id.gender_male)
                gender_selected = 1;
            else
            {
                gender_selected = 2;
            }

            // Checks run in this order and only the first failing one is shown. Example: with a
            // name and a valid email filled in, a mobile of "98765" fails the length test (5 <
            // 10), and the password checks never run. These tests read the untrimmed text, while
            // the request sends the trimmed values.
            if (name.getText().toString().equals("")) {
                Toast.makeText(this, "Name is required.", Toast.LENGTH_SHORT).show();
            } else if (email.getText().toString().equals("")) {
                Toast.makeText(this, "Email is required.", Toast.LENGTH_SHORT).show();
            } else if (!Util.validEmail(email.getText().toString())) {
                Toast.makeText(this, "Please enter valid email address.", Toast.LENGTH_SHORT).show();
            } else if (mobile_no.getText().toString().equals("")) {
                Toast.makeText(this, "Mobile No is required.", Toast.LENGTH_SHORT).show();
            } else if (mobile_no.getText().toString().length() < 10) {
                Toast.makeText(this, "Minimum Mobile No. length should be 10.", Toast.LENGTH_SHORT).show();
            }
            else if (password.getText().toString().equals("")) {
                Toast.makeText(this, "Password is required.", Toast.LENGTH_SHORT).show();
            } else if (password.getText().toString().length() < 4) {
                Toast.makeText(this, "Minimum password length should be 4.", Toast.LENGTH_SHORT).show();
            } else if (confirm_password.getText().toString().equals("")) {
                Toast.makeText(this, "Confirm password is required.", Toast.LENGTH_SHORT).show();
            } else if (!password.getText().toString().equals(confirm_password.getText().toString())) {
                Toast.makeText(this, "Password and confirm password not match.", Toast.LENGTH_SHORT).show();
            } else {

                // Both branches send the same fields; this one adds the file at profileImagePath
                // as the "image" part.
                if (profileImagePath != null && !profileImagePath.equals(""))
                {

                    // The shared progress dialog stays up until the completion callback dismisses
                    // it.
                    AppDialog.getInstance().showDialog(this);
                    // The token comes from the default shared preferences and is an empty string
                    // when none was saved. Latitude and longitude are concatenated into text,
                    // gender is sent as "1" or "2", and referred_by is always empty.
                    Ion.with(this)
                            .load(WebServices.regiURL)
                            .setMultipartParameter("name", name.getText().toString().trim())
                            .setMultipartParameter("email", email.getText().toString().trim())
                            .setMultipartParameter("password", password.getText().toString().trim())
                            .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(this).getString("gcm_token", ""))
                            .setMultipartParameter("number", mobile_no.getText().toString().trim())
                            .setMultipartParameter("latitude", "" + gpsTracker.getLatitude())
                            .setMultipartParameter("referred_by", "")
                            .setMultipartParameter("longitude", "" + gpsTracker.getLongitude())
                            .setMultipartParameter("category", "client")
                            .setMultipartParameter("gender", "" + gender_selected)
                            .setMultipartFile("image", new File(profileImagePath))
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    // Runs on success and failure alike. Ion passes a null result
                                    // when the request failed, which handleResponse turns into the
                                    // retry message.
                                    AppDialog.getInstance().dismissDialog();
                                    handleResponse(result);
                                }
                            });
                    
                    
                }
                else
                {
                    AppDialog.getInstance().showDialog(this);
                    // Same request without the image part, used when no photo path is set.
                    Ion.with(this)
                            .load(WebServices.regiURL)
                            .setMultipartParameter("name", name.getText().toString().trim())
                            .setMultipartParameter("email", email.getText().toString().trim())
                            .setMultipartParameter("password", password.getText().toString().trim())
                            .setMultipartParameter("referred_by", "")
                            .setMultipartParameter("token", PreferenceManager.getDefaultSharedPreferences(this).getString("gcm_token", ""))
                            .setMultipartParameter("number", mobile_no.getText().toString().trim())
                            .setMultipartParameter("latitude", "" + gpsTracker.getLatitude())
                            .setMultipartParameter("longitude", "" + gpsTracker.getLongitude())
                            .setMultipartParameter("category", "client")
                            .setMultipartParameter("gender", "" + gender_selected)
                            .asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    AppDialog.getInstance().dismissDialog();
                                    handleResponse(result);
                                }
                            });
                }
            }
        }
        else
        {
            // Shown instead of validating, so no field is checked while location is unavailable.
            GPSTracker.showSettingsAlert(this);
        }

    }

    /**
     * Success means the reply parses as an object whose "info" array has a first entry with name,
     * number, id and corporate strings. Example:
     * {"info":[{"name":..,"number":..,"id":..,"corporate":..}]} passes. A reply missing "info" or
     * any of those keys throws, and the catch shows the email-exists message for every such parse
     * failure.
     */
    public void handleResponse(String result) {

        if (result != null) {
            Log.v("result", result);
            try {

                JSONArray jsonArray = new JSONObject(result).getJSONArray("info");

                // Only the first entry is read; an empty array throws and goes to the catch.
                JSONObject object = jsonArray.getJSONObject(0);

                UserInfo.setName(object.getString("name"));
                UserInfo.setPhonenumber(object.getString("number"));
                UserInfo.setId(object.getString("id"));
                UserInfo.setCorporate(object.getString("corporate"));
                // comm_block is set to "0" here rather than taken from the reply.
                UserInfo.setComm_block("0");

                // The login email goes to the private CRUZER_PREF preferences, and commit writes
                // synchronously before the login screen starts.
                SharedPreferences sh = getSharedPreferences("CRUZER_PREF", MODE_PRIVATE);
                SharedPreferences.Editor edit = sh.edit();
                edit.putString("loginemail", email.getText().toString().trim());
                // The password is not kept: the login screen asks for it.
                edit.remove("loginpass");
                edit.putBoolean("type", false);
                edit.commit();
                startActivity(new Intent(this,LoginActivity.class));
                Toast.makeText(this, "SignUp Successfully.", Toast.LENGTH_SHORT).show();
                // finish takes this screen off the back stack, so going back from the login screen
                // does not return to the filled form.
                finish();

            } catch (Exception ee) {
                ee.printStackTrace();
                Toast.makeText(this, "Email Address already exist. Pls use different email address or try log in to your account", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null result means the request itself failed with no body, so only the generic
            // retry message is shown.
            Toast.makeText(this, R.string.try_agin, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.ivProfile)
    public void setProfilePics() {
        chooseImageDialog();
    }

    @OnClick(R.id.registerCancelButton)
    public void registerCancelButton() {
        // Acts like the system back button, closing the screen without sending anything.
        onBackPressed();
    }

    void chooseImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Profile Picture");
        builder.setItems(new CharSequence[]{"Take a Photo", "Choose from Gallery"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the item index in the array above: 0 for the camera, 1 for the gallery.
                // The request codes 1213 and 1212 let onActivityResult tell the two results apart.
                switch (which) {
                    case 0: {
                        // Calling permission checking method
                        boolean res = checkAndRequestPermissions();

                        // Checking if all permission are accepted or not
                        if (res) {
                            // The camera starts here only when all three permissions are already
                            // granted. Otherwise the missing ones have just been requested, and
                            // onRequestPermissionsResult starts the camera instead.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // setImageUri runs before launch, so profileImagePath already names
                            // the file the camera will write; a cancel puts the old value back in
                            // onActivityResult.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                            intent.putExtra("return-data", true);
                            startActivityForResult(intent, 1213);
                        }
                    }
                    break;
                    case 1: {
                        // ACTION_GET_CONTENT with CATEGORY_OPENABLE offers only images that can be
                        // opened as a stream, and the chooser lets the user pick the app.
                        Intent in = new Intent();
                        in.setType("image/*");
                        in.setAction(Intent.ACTION_GET_CONTENT);
                        in.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(Intent.createChooser(in, "Select Image"), 1212);
                    }

                    break;
                }
            }
        });
        builder.show();
    }

    /**
     * Creates a new timestamped file name under the app folder, records it in profileImagePath
     * (keeping the one before in previousImagePath), and returns its file URI. Example:
     * image_1234567890123_.jpg.
     */
    public Uri setImageUri() {
        // Store image in the app folder on external storage
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Configs.FOLDER_NAME);
        if (!file.exists()) {
            file.mkdir();
        }
        Long tsLong = (new Date()).getTime();
        String timeStamp = tsLong.toString();
        String fileName = timeStamp + "_.jpg";
        File imageFile = new File(Environment.getExternalStorageDirectory() + "/" + Configs.FOLDER_NAME + "/",
                "image_" + fileName);
        Uri imgUri = Uri.fromFile(imageFile);
        previousImagePath = profileImagePath;
        profileImagePath = imageFile.getAbsolutePath();
        return imgUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture skips the resize. A cancelled capture wrote no file, so the
        // picture before it (or none) stays.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 1212) {
                {
                    // Gallery result: FilePathPref turns the content URI into a file path. An
                    // empty path leaves the earlier picture in place, and an exception is caught
                    // below without changing profileImagePath.
                    String picturePath = FilePathPref.getPath(this, data.getData());
                    try {
                        if (!picturePath.equals("")) {
                            profileImagePath = picturePath;
                            resizeImageTask();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // Camera result: the photo is already at the path setImageUri recorded before
                    // launch, so it goes straight to resizing.
                    if (requestCode == 1213) {
                        resizeImageTask();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1213) {
            profileImagePath = previousImagePath;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes profileImagePath off the UI thread, then saveBitmapResized writes a smaller copy and
     * points profileImagePath at it, so the upload sends the copy.
     */
    void resizeImageTask() {
        Uri uri = Uri.fromFile(new File(profileImagePath));
        final AsyncTask<Void, Void, Bitmap> lResizeImge = new AsyncTask<Void, Void, Bitmap>() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
                // dialog.
                progressDialog = new ProgressDialog(CreateAccountCustomer.this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap_ = null;
                // Any exception leaves bitmap_ null, which onPostExecute treats as nothing to
                // save.
                try {
                    bitmap_ = Configs.decodeFile(profileImagePath, 400, 400);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                return bitmap_;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap_) {
                super.onPostExecute(bitmap_);
                // The isShowing check allows for the dialog having already been closed in
                // doInBackground after a decode error.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // With a null bitmap, profileImagePath keeps the picked or captured file, and that
                // original is uploaded unresized.
                if (bitmap_ != null) {
                    saveBitmapResized(bitmap_);
                } else {
                    System.out.println("Bitamp is null to geeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
                }
            }
        };
        lResizeImge.execute();
    }

    /**
     * Allocates a second file through setImageUri, so previousImagePath becomes the source picture
     * and profileImagePath the copy, saved as JPEG at quality 75. Example: a capture written to
     * image_<t1>_.jpg yields a copy at image_<t2>_.jpg under a new timestamp, and signUp uploads
     * the copy.
     */
    void saveBitmapResized(Bitmap bitmap_) {
        String imgUrl = "";
        try {
            imgUrl = setImageUri().getPath();
            FileOutputStream out = new FileOutputStream(new File(imgUrl));
            bitmap_.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // the resized copy was not written: the source picture is uploaded instead
            profileImagePath = previousImagePath;
        } catch (Exception e) {
            e.printStackTrace();
            profileImagePath = previousImagePath;
        } finally {
            // The preview is loaded from imgUrl in every case, through RoundedTransformation, into
            // the profile image view.
            Picasso.with(CreateAccountCustomer.this).load(new File(imgUrl)).transform(new RoundedTransformation()).into((ImageView) findViewById(R.id.ivProfile));
        }
    }

    /**
     * Returns true only when camera, read storage and write storage are all granted. Otherwise it
     * requests just the missing ones with code 145 and returns false, leaving the camera launch to
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int readStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 145);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 145: {
                // grantResults follows the order of the requested list. Example: if only write
                // storage was missing, grantResults[0] is that permission's answer. An empty
                // array, as when the request is interrupted, shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Same launch as in chooseImageDialog, with a fresh output file from
                    // setImageUri.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 1213);
                } else {
                    Toast.makeText(this, "Missing Required permission to grant access", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
