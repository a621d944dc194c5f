/*
 * Signs a user in with email and password, copies the reply into UserInfo, and opens the driver's
 * meter home or the passenger home. On open it restores the saved email and fires two independent
 * loads, for app settings and vehicle models, into Configs. Login runs as a strict chain: login
 * reply, then cancel reasons, then admin info, then start the home and finish. The progress dialog
 * shown in login stays up until that last step or an earlier failure closes it. Forgot-password
 * posts the email and shows the server's message.
 */
package com.jallavex.hifitravels;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jallavex.hifitravels.customer.AppSettingItem;
import com.jallavex.hifitravels.customer.CreateAccountCustomer;
import com.jallavex.hifitravels.customer.PassengerSplashActivity;
import com.jallavex.hifitravels.customer.VehicleModel;
import com.jallavex.hifitravels.driver.RegisterDriverActivity;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * The start screen: a passenger goes on to the passenger home, a driver to the meter's home.
 * The app settings and vehicle models load when it opens, as sign-up reads them too; cancel
 * reasons and company info load after a log-in, before either home opens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText edtEmail;
    EditText edtPassword;
    SharedPreferences sh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.txtForgotPassword).setOnClickListener(this);
        findViewById(R.id.btnRegisterPassenger).setOnClickListener(this);
        findViewById(R.id.btnRegisterDriver).setOnClickListener(this);

        // Private preferences holding the keys loginemail, loginpass and type. The type key is
        // true for a driver.
        sh = getSharedPreferences("CRUZER_PREF", MODE_PRIVATE);
        edtEmail.setText(sh.getString("loginemail", ""));
        edtPassword.setText(sh.getString("loginpass", ""));
        // Runs on every creation of the screen. Its replies arrive asynchronously, possibly after
        // the user has already logged in.
        loadSettings();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnLogin) {
            login();
        } else if (id == R.id.txtForgotPassword) {
            forgotPassword();
        } else if (id == R.id.btnRegisterPassenger) {
            startActivity(new Intent(this, CreateAccountCustomer.class));
        } else if (id == R.id.btnRegisterDriver) {
            startActivity(new Intent(this, RegisterDriverActivity.class));
        }
    }

    void login() {
        final String email = edtEmail.getText().toString().trim();
        final String password = edtPassword.getText().toString().trim();
        // Both values are trimmed first. No request goes out unless the email passes
        // Util.validEmail and the password is non-empty.
        if (!Util.validEmail(email) || password.equals("")) {
            Toast.makeText(this, "Please enter your email and password.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every failure branch below dismisses this dialog. On success, it stays up until the
        // admin info callback in loadAppData.
        AppDialog.getInstance().showDialog(this);
        Ion.with(this).load(WebServices.loginURL)
                .setBodyParameter("email", email)
                .setBodyParameter("password", password)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A null result covers both a failed request and a reply that is not JSON. The
                // exception itself is not inspected.
                if (result == null) {
                    AppDialog.getInstance().dismissDialog();
                    Toast.makeText(LoginActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                } else if (!result.get("status").getAsBoolean()) {
                    AppDialog.getInstance().dismissDialog();
                    Toast.makeText(LoginActivity.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                } else {
                    // Only the first entry of the "info" array is used. Each value is read as a
                    // string by its key.
                    JsonObject info = result.getAsJsonArray("info").get(0).getAsJsonObject();
                    UserInfo.setId(info.get("id").getAsString());
                    UserInfo.setName(info.get("name").getAsString());
                    UserInfo.setEmail(info.get("email").getAsString());
                    // The typed password is kept, not anything from the reply.
                    UserInfo.setPassword(password);
                    UserInfo.setPhonenumber(info.get("number").getAsString());
                    UserInfo.setCorporate(info.get("corporate").getAsString());
                    UserInfo.setComm_block(info.get("comm_block").getAsString());
                    UserInfo.setUser_image(info.get("user_image").getAsString());
                    // Any category other than "driver", in any case, is treated as a passenger.
                    boolean driver = info.get("category").getAsString().equalsIgnoreCase("driver");
                    // commit writes synchronously. The password key is removed, so only the email
                    // is restored next time.
                    sh.edit().putString("loginemail", email).remove("loginpass")
                            .putBoolean("type", driver).commit();
                    if (driver) {
                        // For a driver, Gson maps the whole info object to UserProfile, and
                        // PrefUtils stores it for the meter side.
                        PrefUtils.setCurrentUser(new Gson().fromJson(info, UserProfile.class), LoginActivity.this);
                    }
                    loadAppData(driver);
                }
            }
        });
    }

    void loadSettings() {
        Ion.with(this).load(WebServices.setting_data).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    // The list is cleared only after a reply arrives, so a failed load keeps
                    // whatever was there before.
                    Configs.app_settings.clear();
                    for (JsonElement item : result.getAsJsonArray("data")) {
                        Configs.app_settings.add(new AppSettingItem(item.toString()));
                    }
                }
            }
        });
        Ion.with(this).load(WebServices.getTaxiModels).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    Configs.vehicle_models_arrayList.clear();
                    for (JsonElement item : result.getAsJsonArray("result")) {
                        Configs.vehicle_models_arrayList.add(new VehicleModel(item.toString()));
                    }
                }
            }
        });
    }

    /** Cancel reasons, then the company info; then the user's home opens. */
    void loadAppData(final boolean driver) {
        Ion.with(this).load(WebServices.cancel_reason_list).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // On a failed or empty reply, cancel_reason keeps its current contents; by default
                // that is {"Other"}.
                if (result != null && result.getAsJsonArray("data").size() > 0) {
                    JsonArray reasons = result.getAsJsonArray("data");
                    Configs.cancel_reason = new String[reasons.size()];
                    for (int i = 0; i < reasons.size(); i++) {
                        Configs.cancel_reason[i] = reasons.get(i).getAsJsonObject().get("reason").getAsString();
                    }
                }
                // Nested so that the admin request starts only after the cancel-reason callback
                // has run, whether or not that request succeeded.
                Ion.with(LoginActivity.this).load(WebServices.admin_url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Last step of the login chain, so the dialog shown in login closes here.
                        AppDialog.getInstance().dismissDialog();
                        if (result != null) {
                            Configs.OTHERINFO.clear();
                            for (JsonElement item : result.getAsJsonArray("data")) {
                                Configs.OTHERINFO.add(new Gson().fromJson(item, Configs.OtherInfo.class));
                            }
                        }
                        // The home opens even when either load failed. finish removes the login
                        // screen from the back stack.
                        startActivity(new Intent(LoginActivity.this, driver ? HomeActivity.class : PassengerSplashActivity.class));
                        finish();
                    }
                });
            }
        });
    }

    void forgotPassword() {
        final String email = edtEmail.getText().toString().trim();
        // Only a valid email is needed; the password field is ignored.
        if (!Util.validEmail(email)) {
            Toast.makeText(this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
            return;
        }
        AppDialog.getInstance().showDialog(this);
        Ion.with(this).load(WebServices.recoverPasswordURL)
                .setBodyParameter("email", email)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                AppDialog.getInstance().dismissDialog();
                if (result == null) {
                    Toast.makeText(LoginActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                } else {
                    // The server's message is shown as it is, without checking a status field, so
                    // success and failure look the same here.
                    new AlertDialog.Builder(LoginActivity.this).setTitle("Forgot password")
                            .setMessage(result.get("message").getAsString())
                            .setPositiveButton("Ok", null).show();
                }
            }
        });
    }
}
