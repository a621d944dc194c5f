/*
 * Shows the terms text using the same about_terms endpoint as the about screen. It keeps a
 * progress dialog up while the request runs. On success it renders the "terms" field of the first
 * "data" entry as HTML in the terms view. On failure it shows the server's message when a reply
 * exists, then closes the screen.
 */
package com.jallavex.hifitravels;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;

public class TermsConditions extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        showBackNevigation();

        AppDialog.getInstance().showDialog(TermsConditions.this);
        Ion.with(this).load(WebServices.about_terms).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                AppDialog.getInstance().dismissDialog();
                // Both a null result and a "success" value other than 1 lead to the else branch.
                if (result != null && result.get("success").getAsInt() == 1) {
                    // Only the first element of the "data" array is read, so that array must be
                    // non-empty.
                    JsonObject obj = result.get("data").getAsJsonArray().get(0).getAsJsonObject();
                    TextView terms_condition = (TextView) findViewById(R.id.terms);
                    terms_condition.setText(Configs.fromHtml(obj.get("terms").getAsString()));

                } else {
                    if (result != null)
                        Toast.makeText(TermsConditions.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();

                    // Going back here closes the screen even when no message could be shown.
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
