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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterDriverActivity extends BaseActivity {

    @Bind(R.id.user_profile)
    CircleImageView user_profile;

    @Bind(R.id.company_profile)
    CircleImageView company_profile;

    @Bind(R.id.car_image_1)
    ImageView car_image_1;

    @Bind(R.id.car_image_2)
    ImageView car_image_2;


    @Bind(R.id.name)
    EditText name;

    @Bind(R.id.email)
    EditText email;


    @Bind(R.id.password)
    EditText password;

    @Bind(R.id.contact_no)
    EditText contact_no;
    /**
     * Static, so the chosen date outlives this activity and stays until the next pick overwrites
     * it.
     */
    public static String time_long = "";

    /**
     * Each path is null until an image is chosen for that slot and then holds the latest file for
     * it.
     */
    String userProfilePath,companyProfilePath,carImage1Path,carImage2Path;


    public void createDriverAccount() {
        final GPSTracker gpsTracker = new GPSTracker(this);
        // Stored before the request, so it is set whether or not registration succeeds.
        UserInfo.setEmail(email.getText().toString().trim());

        // Only the user profile image is sent as a multipart file. Without a profile path, the
        // same text fields go without any file part.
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
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Runs on every completion, so the shared dialog closes on failure
                            // too. Any exception is ignored; a null result falls through to the
                            // retry toast in handleResponse.
                            AppDialog.getInstance().dismissDialog();
                            Log.v("register", String.valueOf(result));
                            handleResponse(result);
                        }
                    });
        }else{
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
     * Expects {"info":[{...}]} whose first element has "name", "number" and "id". Any parse
     * failure, including a missing "info" key or an empty array, is reported as an email that
     * already exists.
     */
    public void handleResponse(String result){
        if(result!=null) {
            try {
                JSONObject object = new JSONObject(result);
                JSONArray jarray = object.getJSONArray("info");
                JSONObject job = jarray.getJSONObject(0);
                UserInfo.setName(job.getString("name"));
                UserInfo.setPhonenumber(job.getString("number"));
                UserInfo.setId(job.getString("id"));
                UserInfo.setComm_block("0");
                // Saves the login email and password under "CRUZER_PREF", with "type" set to
                // false.
                SharedPreferences sh = getSharedPreferences("CRUZER_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sh.edit();
                edit.putString("loginemail", email.getText().toString().trim());
                edit.putString("loginpass", password.getText().toString().trim());
                edit.putBoolean("type", false);
                // commit() writes synchronously, so the values are stored before LoginActivity
                // starts.
                edit.commit();
                startActivity(new Intent(this, LoginActivity.class));
                Toast.makeText(this, "SignUp Successfully.", Toast.LENGTH_SHORT).show();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Email Address already exist. Pls use different email address or try log in to your account", Toast.LENGTH_SHORT).show();

            }
        }else{
            Toast.makeText(this,R.string.try_agin,Toast.LENGTH_SHORT).show();
        }
    }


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
            c.set(year, month, day);
            // The stored date is the picked date plus 14 days. Calendar rolls over month and year,
            // so the 20th of a 30-day month becomes the 4th of the next month.
            c.add(Calendar.DAY_OF_MONTH,14);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            String outputDate = dateFormat.format(c.getTime());
            Log.v("New Date", outputDate);
            // Calendar months are zero-based, hence the +1. The SimpleDateFormat output above is
            // only logged.
            time_long = String.format("%04d/%02d/%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DATE));
        }
    }

    @OnClick(R.id.doj)
    public void selectDate() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    void chooseImageDialog(final int chooseImage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Profile Picture");
        builder.setItems(new CharSequence[]
                        {"Take a Photo", "Choose from Gallery"},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // camera: result comes back with request code + 100
                                if (checkAndRequestPermissions()) {
                                    Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes its image to the file reserved here, so
                                    // the result intent is not read for camera shots.
                                    imageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            setImageUri(chooseImage));

                                    imageIntent.putExtra("return-data", true);
                                    // The +100 offset is how onActivityResult tells camera results
                                    // from gallery results for the same slot.
                                    startActivityForResult(imageIntent, chooseImage + 100);
                                }
                                break;
                            case 1:
                                // gallery
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // The gallery returns the plain slot code; the path is resolved in
                                // onActivityResult.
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
     * Reserves a new file path and also overwrites the matching path field, so every call repoints
     * that slot. It is called once before the camera starts and again in saveBitmapResized, so
     * afterwards the field names the resized copy, not the source.
     */
    public Uri setImageUri(int chooseImage) {
        // Make sure the app folder exists on external storage
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Configs.FOLDER_NAME);
        // mkdir creates only this last folder, so external storage itself must already exist.
        if (!file.exists()) {
            file.mkdir();
        }
        // The name is the current epoch milliseconds plus "_.jpg", so 1500000000000 gives
        // "image_1500000000000_.jpg". Two calls in the same millisecond would get the same name.
        String fName = new Date().getTime() + "_" + ".jpg";
        file = new File(Environment.getExternalStorageDirectory()
                + "/" + Configs.FOLDER_NAME + "/", "image_" + fName);
        Uri imgUri = Uri.fromFile(file);
        // 6969 user profile, 6967 company profile, 6968 car image 1, 6966 car image 2
        if(chooseImage == 6969){
            userProfilePath = file.getAbsolutePath();
        }else if(chooseImage == 6967){
            companyProfilePath = file.getAbsolutePath();
        }else if(chooseImage == 6968){
            carImage1Path = file.getAbsolutePath();
        }else if(chooseImage == 6966){
            carImage2Path = file.getAbsolutePath();
        }
        return imgUri;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
        } else {
            // Gallery picks come back with the base code (6969, 6967, 6968, 6966). Camera shots
            // come back with that code plus 100 (7069, 7067, 7068, 7066) and carry no path in
            // data. For those, the path was already stored by setImageUri before the camera
            // opened.
            if (requestCode == 6969) {
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    // A null path throws here and is swallowed by the catch below. An empty path
                    // is skipped, so the slot keeps its earlier value.
                    if (!selectedImagePath.equals("")) {
                        userProfilePath = selectedImagePath;
                        resizeImageTask(6969);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == 6967){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        companyProfilePath = selectedImagePath;
                        resizeImageTask(6967);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else  if(requestCode == 6968){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        carImage1Path = selectedImagePath;
                        resizeImageTask(6968);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(requestCode == 6966){
                // from gallery
                String selectedImagePath = FilePathPref.getPath(this, data.getData());
                try {
                    if (!selectedImagePath.equals("")) {
                        carImage2Path = selectedImagePath;
                        resizeImageTask(6966);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }  else if (requestCode == 7069) {
                // from camera
                try {
                    try {
                        resizeImageTask(6969);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            }else if (requestCode == 7067) {
                try {
                    try {
                        resizeImageTask(6967);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            } else if (requestCode == 7068) {
                try {
                    try {
                        resizeImageTask(6968);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            } else if (requestCode == 7066) {
                try {
                    try {
                        resizeImageTask(6966);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } finally {

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    void resizeImageTask(final int requestChooseImage) {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Not cancelable, so it blocks input until onPostExecute dismisses it.
                progressDialog = new ProgressDialog(RegisterDriverActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;
                try {
                    // Picks the source path and decode bounds by slot. Profile images decode to
                    // 400 by 400, car images to 480 by 640.
                    if (6969 == requestChooseImage || 6969 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(userProfilePath, 400, 400);
                    else if (6967 == requestChooseImage || 6967 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(companyProfilePath, 400, 400);
                    else if (6968 == requestChooseImage || 6968 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(carImage1Path, 480, 640);
                    else if (6966 == requestChooseImage || 6966 == requestChooseImage + 100)
                        bitmap = Configs.decodeFile(carImage2Path, 480, 640);


                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null bitmap leaves the slot's path unchanged and shows no preview.
                if (bitmap != null) {
                    saveBitmapResized(bitmap,requestChooseImage);

                } else
                    System.out.println("Bitamp is null to geeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
            }
        }.execute();
    }

    void saveBitmapResized(Bitmap bitmap,int requestChooseImage) {

        String imgUrl = "";
        try {
            // Asks for a fresh path, which moves the slot field to the resized file before it is
            // written.
            imgUrl = setImageUri(requestChooseImage).getPath();
            FileOutputStream out = null;
            out = new FileOutputStream(new File(imgUrl));

            // The resized image is stored as JPEG at quality 75.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.flush();
            out.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The preview is loaded even when saving failed
            if (6969 == requestChooseImage) {
                // Profile previews get the rounded transformation; the car previews below are
                // shown unrounded.
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(user_profile);
            }else if (6967 == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).transform(new RoundedTransformation()).into(company_profile);
            } else if (6968 == requestChooseImage) {
                Picasso.with(this).load(new File(imgUrl)).into(car_image_1);
            }else if (6966 == requestChooseImage){
                Picasso.with(this).load(new File(imgUrl)).into(car_image_2);
            }
        }
    }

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
            // 145 must match the case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 145);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 145:
                // Only the first grant result is checked. A grant triggers no follow-up, so
                // nothing is launched automatically.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "Missing Required permission to grant access", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
