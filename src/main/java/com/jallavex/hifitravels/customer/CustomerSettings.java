/*
 * Shows the stored email read-only and fills the name and phone fields from UserInfo, loading the
 * current picture from BASE_URL plus the stored relative path. Tapping the picture opens the
 * system image chooser; onActivityResult keeps the chosen file path in profileImagePath and
 * previews it rounded. updateProfile checks the fields, then sends id, email, name and number as
 * multipart to updateCustomerProfile, adding the image only when one was picked. On success the
 * new values are written back into UserInfo and the pending picture is cleared. The other buttons
 * simply open the password, About and Terms screens.
 */
package com.jallavex.hifitravels.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.AboutActivity;
import com.jallavex.hifitravels.ChangePasswordActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TermsConditions;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.utils.FilePathPref;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.jallavex.hifitravels.view.RoundedTransformation;

import java.io.File;

/**
 * The passenger's profile: name, phone and picture, saved through updateCustomerProfile; also
 * the way to change the password and to read About and Terms.
 */
public class CustomerSettings extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult; it only needs to be distinct among the requests
     * this activity starts.
     */
    static final int CHOOSE_PICTURE = 1212;
    EditText edtName, edtPhone;
    ImageView ivProfile;
    /**
     * Path of a newly picked picture that has not yet been uploaded; null means the server keeps
     * the current picture.
     */
    String profileImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_settings);
        showBackNevigation();
        edtName = (EditText) findViewById(R.id.edtName);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        ivProfile = (ImageView) findViewById(R.id.ivProfile);
        ((TextView) findViewById(R.id.txtEmail)).setText(UserInfo.getEmail());
        edtName.setText(UserInfo.getName());
        edtPhone.setText(UserInfo.getPhonenumber());
        // With no stored image, the layout's default picture stays in place.
        if (UserInfo.getUser_image() != null && !UserInfo.getUser_image().equals("")) {
            Picasso.with(this).load(WebServices.BASE_URL + UserInfo.getUser_image()).transform(new RoundedTransformation()).into(ivProfile);
        }
        ivProfile.setOnClickListener(this);
        findViewById(R.id.btnSaveProfile).setOnClickListener(this);
        findViewById(R.id.btnChangePassword).setOnClickListener(this);
        findViewById(R.id.btnAbout).setOnClickListener(this);
        findViewById(R.id.btnTerms).setOnClickListener(this);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfile:
                Intent in = new Intent();
                in.setType("image/*");
                in.setAction(Intent.ACTION_GET_CONTENT);
                in.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(in, "Select Image"), CHOOSE_PICTURE);
                break;
            case R.id.btnSaveProfile:
                updateProfile();
                break;
            case R.id.btnChangePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.btnAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btnTerms:
                startActivity(new Intent(this, TermsConditions.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty answer leaves the earlier choice and preview untouched.
        if (requestCode == CHOOSE_PICTURE && resultCode == RESULT_OK && data != null) {
            String picturePath = FilePathPref.getPath(this, data.getData());
            // A null or empty path from FilePathPref is ignored rather than stored.
            if (picturePath != null && !picturePath.equals("")) {
                profileImagePath = picturePath;
                Picasso.with(this).load(new File(profileImagePath)).transform(new RoundedTransformation()).into(ivProfile);
            }
        }
    }

    /**
     * Same rules as sign-up for name and mobile. The picture goes up only when one was chosen.
     */
    void updateProfile() {
        // Both inputs are trimmed first, so a name of only spaces counts as empty.
        final String name = edtName.getText().toString().trim();
        final String number = edtPhone.getText().toString().trim();
        if (name.equals("")) {
            Toast.makeText(this, "Name is required.", Toast.LENGTH_SHORT).show();
        } else if (number.equals("")) {
            Toast.makeText(this, "Mobile No is required.", Toast.LENGTH_SHORT).show();
        } else if (number.length() < 10) {
            Toast.makeText(this, "Minimum Mobile No. length should be 10.", Toast.LENGTH_SHORT).show();
        } else if (!Util.isConnectingToInternet(this)) {
            Util.showNoInternetDialog(this);
        } else {
            AppDialog.getInstance().showDialog(this);
            // Ion's builder methods return the builder, so request is reassigned when the optional
            // file part is added.
            Builders.Any.M request = Ion.with(this)
                    .load(WebServices.updateCustomerProfile)
                    .setMultipartParameter("id", UserInfo.getId())
                    .setMultipartParameter("email", UserInfo.getEmail())
                    .setMultipartParameter("name", name)
                    .setMultipartParameter("number", number);
            if (profileImagePath != null) {
                request = request.setMultipartFile("image", new File(profileImagePath));
            }
            request.asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // The dialog is dismissed before the result is read, so it also closes
                            // when the reply is null.
                            AppDialog.getInstance().dismissDialog();
                            if (result == null) {
                                Toast.makeText(CustomerSettings.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            } else if (result.get("success").getAsInt() == 1) {
                                // Writing the saved values into UserInfo lets other screens show
                                // them without reloading the profile.
                                UserInfo.setName(name);
                                UserInfo.setPhonenumber(number);
                                // The stored image path only changes when the reply includes
                                // user_image, for example after a picture was sent.
                                if (result.has("user_image")) {
                                    UserInfo.setUser_image(result.get("user_image").getAsString());
                                }
                                // Clearing the path stops the next save from sending the same
                                // picture again.
                                profileImagePath = null;
                                Toast.makeText(CustomerSettings.this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
                            } else {
                                // On a refused update UserInfo is left unchanged and the picked
                                // picture stays pending for the next try.
                                Toast.makeText(CustomerSettings.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }
}
