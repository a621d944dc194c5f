/*
 * Started by CallActivity with the permissions a call needs. It works out which of them are still
 * denied and dismisses itself without a prompt when none are. Otherwise it asks for the missing
 * ones in one system request and finishes when the answer arrives, showing a single toast if any
 * was refused.
 */
package com.jallavex.hifitravels.videocalling.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.videocalling.utils.PermissionsChecker;
import com.quickblox.sample.core.utils.Toaster;

import java.util.ArrayList;

/**
 * Asks for the permissions still missing (only the microphone for an audio call), then finishes.
 */
public class PermissionsActivity extends AppCompatActivity {

    private static final int PERMISSION_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_CHECK_ONLY_AUDIO = "check_only_audio";

    public static void startActivity(Activity activity, boolean checkOnlyAudio, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_CHECK_ONLY_AUDIO, checkOnlyAudio);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        boolean checkOnlyAudio = getIntent().getBooleanExtra(EXTRA_CHECK_ONLY_AUDIO, false);
        PermissionsChecker checker = new PermissionsChecker(getApplicationContext());
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            // For an audio call with Consts.PERMISSIONS, only RECORD_AUDIO is checked. If the
            // microphone is already granted, the list stays empty and the screen closes without
            // asking.
            if (checkOnlyAudio && permission.equals(Manifest.permission.CAMERA)) {
                continue;
            }
            if (checker.lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            finish();
        } else {
            // The array is sized to the list, so only the missing permissions are shown in the
            // prompt.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // break keeps it to one toast even when several permissions are refused. An empty result
        // array, as when the prompt is interrupted, shows no toast.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toaster.longToast(R.string.permissions_denied);
                break;
            }
        }
        // Finishes whatever the answer, so the call screen behind it comes back either way.
        finish();
    }
}
