/*
 * Lets a user change their password. changePassword runs when update_password is clicked and
 * checks three rules in order: all fields filled, new and confirm equal, then new at least 4
 * characters. Only then does it post the old password, the new password and the stored email. A
 * successful reply saves the new password in UserInfo. Each failed check or reply is reported with
 * a Toast.
 */
package com.jallavex.hifitravels;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * These fields are not private so that the generated binder can assign them.
     */
    @Bind(R.id.old_password)
    EditText old_password;
    @Bind(R.id.new_password)
    EditText new_password;
    @Bind(R.id.confirm_password)
    EditText confirm_password;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        showBackNevigation();
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @OnClick(R.id.update_password)
    public void changePassword(){
        // Only an exactly empty string fails this check, so a field holding just " " passes.
        if(!old_password.getText().toString().equals("")
                && !new_password.getText().toString().equals("")
                && !confirm_password.getText().toString().equals("")){
            // The comparison is exact and case-sensitive: "Pass1" and "pass1" do not match.
            if(new_password.getText().toString().equals(confirm_password.getText().toString())){

                // Only the new password is measured, because confirm already equals it. "abc" (3
                // characters) is rejected and "abcd" is accepted.
                if(new_password.getText().toString().length()<4)
                {
                    Toast.makeText(ChangePasswordActivity.this,"Minimum password length should be 4.",Toast.LENGTH_SHORT).show();
                }else{
                    AppDialog.getInstance().showDialog(ChangePasswordActivity.this);
                    // The email sent comes from UserInfo rather than from the form.
                    Ion.with(ChangePasswordActivity.this)
                            .load(WebServices.change_password)
                            .setBodyParameter("old_password",old_password.getText().toString())
                            .setBodyParameter("new_password",new_password.getText().toString())
                            .setBodyParameter("email", UserInfo.getEmail()).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            AppDialog.getInstance().dismissDialog();
                            // A null result takes the generic retry message, while a non-1
                            // "success" shows the server's own message.
                            if(result!=null){
                                if(result.get("success").getAsInt() ==1){
                                    // The field is read again when the reply arrives, not at send
                                    // time.
                                    UserInfo.setPassword(new_password.getText().toString());
                                    Toast.makeText(ChangePasswordActivity.this,"Password changed successfully.",Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(ChangePasswordActivity.this,result.get("message").getAsString(),Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(ChangePasswordActivity.this,getString(R.string.try_agin),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }else{
                Toast.makeText(ChangePasswordActivity.this,"New Password and Confirm Password does not match",Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(ChangePasswordActivity.this,"Required All Fields",Toast.LENGTH_SHORT).show();
        }
    }
}
