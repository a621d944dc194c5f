/*
 * Takes the user from UserInfo through sign-up, call-service login and sign-in with the call
 * service. Sign-up success goes to loginToChat, which keeps the user in userForSave and starts
 * CallService. The service answers through onActivityResult, which saves the user's data and signs
 * the same user in again. A sign-up that fails with 422 signs the existing user in, deletes that
 * account, clears the local user data and signs up afresh with current data.
 */
package com.jallavex.hifitravels;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.videocalling.services.CallService;
import com.jallavex.hifitravels.videocalling.utils.QBEntityCallbackImpl;
import com.jallavex.hifitravels.videocalling.utils.QBResRequestExecutor;
import com.jallavex.hifitravels.videocalling.utils.UsersUtils;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: binds the views after setContentView, the action bar helpers, a
 * progress dialog, the call service's requests and the user's sign-up or sign-in to the call
 * service (signinQuickblox).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Both are read from singletons when the activity object is constructed, so the application
     * instance must already exist by then.
     */
    protected SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
    protected QBResRequestExecutor requestExecutor = MyApplication.getInstance().getQbResRequestExecutor();
    private ProgressDialog progressDialog;
    /**
     * Holds the user between loginToChat and the service's reply in onActivityResult, which saves
     * and signs in this object.
     */
    private QBUser userForSave;

    /**
     * May return null; showErrorSnackbar then anchors the snackbar to the activity's content view.
     */
    protected abstract View getSnackbarAnchorView();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binds after super.setContentView so the layout's views exist; ButterKnife picks the
        // binder generated for the runtime subclass.
        ButterKnife.bind(this);
    }

    public void showBackNevigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void initDefaultActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
            actionBar.setSubtitle(null);
        }
    }

    public void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled by showBackNevigation closes this screen instead of navigating to a
        // parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(@StringRes int messageId) {
        // Created once and reused; being non-cancelable, only hideProgressDialog closes it, not
        // the back key.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        // Each call replaces the message, so a dialog already showing just changes its text.
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showErrorSnackbar(@StringRes int resId, Exception e, View.OnClickListener clickListener) {
        View anchor = getSnackbarAnchorView() != null ? getSnackbarAnchorView() : findViewById(android.R.id.content);
        // LENGTH_INDEFINITE keeps it until dismissed or replaced; a null exception message shows
        // as "null" after the colon.
        Snackbar.make(anchor, getString(resId) + ": " + e.getMessage(), Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", clickListener).show();
    }

    //QuickBlox sign-up
    protected void signinQuickblox() {
        // With UserInfo id 42 this builds login "42", tag "ID42" and the user's full name.
        QBUser qbUser = createQBUserWithCurrentData();
        startSignUpNewUser(qbUser);
    }

    private void startSignUpNewUser(final QBUser newUser) {
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // user already exists
                        if (e.getHttpStatusCode() == 422) {
                            // deleteCurrentUser true sends the successful sign-in on to
                            // removeAllUserData, so the old account is replaced by a new sign-up.
                            signInCreatedUser(newUser, true);
                        } else {
                            Toaster.longToast(R.string.sign_up_error);
                        }
                    }
                }
        );
    }

    private void loginToChat(final QBUser qbUser) {
        // The user returned by sign-up is the one logged in, with the same password set on it.
        qbUser.setPassword("QB_USER_PASSWORD");
        userForSave = qbUser;
        startLoginService(qbUser);
    }

    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, CallService.class);
        // The service's reply comes back through onActivityResult; only its resultCode is checked
        // there.
        PendingIntent pendingIntent = createPendingResult(1002, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }

    private void saveUserData(QBUser qbUser) {
        // With no tags nothing is saved, not even the user; the room name is the first tag, such
        // as "ID42".
        if (qbUser.getTags() != null) {
            SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
            sharedPrefsHelper.save("current_room_name", qbUser.getTags().get(0));
            sharedPrefsHelper.saveQbUser(qbUser);
        }
    }

    private QBUser createQBUserWithCurrentData() {
        StringifyArrayList<String> userTags = new StringifyArrayList<>();
        userTags.add("ID" + UserInfo.getId());

        QBUser qbUser = new QBUser();
        qbUser.setFullName(UserInfo.getName());
        qbUser.setLogin(String.valueOf(UserInfo.getId()));
        qbUser.setPassword("QB_USER_PASSWORD");
        qbUser.setTags(userTags);

        return qbUser;
    }

    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {
        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                // Only the 422 path passes true; the call from onActivityResult passes false, so
                // that sign-in ends here.
                if (deleteCurrentUser) {
                    removeAllUserData(result);
                }
            }

            @Override
            public void onError(QBResponseException responseException) {
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }

    private void removeAllUserData(final QBUser user) {
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                // Local data is cleared before signing up again; if that sign-up also fails with
                // 422, the same path runs once more.
                UsersUtils.removeUserData(getApplicationContext());
                startSignUpNewUser(createQBUserWithCurrentData());
            }

            @Override
            public void onError(QBResponseException e) {
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }

    /**
     * CallService answers the login of startLoginService here, with resultCode 1002.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1002) {
            // A missing extra counts as failure, and a missing error message is appended as
            // "null".
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");

            if (isLoginSuccess) {
                saveUserData(userForSave);
                signInCreatedUser(userForSave, false);
            } else {
                Toaster.longToast(getString(R.string.login_chat_login_error) + errorMessage);
            }
        }
    }
}
