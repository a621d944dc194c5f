package com.jallavex.hifitravels;

import android.app.ProgressDialog;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.jallavex.hifitravels.videocalling.utils.QBResRequestExecutor;
import com.quickblox.sample.core.utils.SharedPrefsHelper;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: binds the views after setContentView, the action bar helpers, a
 * progress dialog and the call service's requests.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
    protected QBResRequestExecutor requestExecutor = MyApplication.getInstance().getQbResRequestExecutor();
    private ProgressDialog progressDialog;

    protected abstract View getSnackbarAnchorView();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(@StringRes int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showErrorSnackbar(@StringRes int resId, Exception e, View.OnClickListener clickListener) {
        View anchor = getSnackbarAnchorView() != null ? getSnackbarAnchorView() : findViewById(android.R.id.content);
        Snackbar.make(anchor, getString(resId) + ": " + e.getMessage(), Snackbar.LENGTH_INDEFINITE)
                .setAction("Retry", clickListener).show();
    }
}
