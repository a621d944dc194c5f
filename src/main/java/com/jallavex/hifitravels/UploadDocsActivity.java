/*
 * Lets the user pick an image through the system chooser, previews it, and sends it with the user
 * id to WebServices.document_upload as a multipart request. onClick either starts the pick or
 * calls uploadDocument. onActivityResult turns the returned content URI into a file path through
 * FilePathPref and keeps it in documentPath, and uploadDocument sends nothing until that field is
 * set. The AppDialog progress dialog is shown before the request and dismissed first in its
 * callback, whatever the outcome. A server "success" of 1 closes the screen; any other reply shows
 * the server's "message" or a retry text.
 */
package com.jallavex.hifitravels;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.utils.FilePathPref;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;

import java.io.File;

/**
 * Sends a picture of a document, chosen from the gallery, to the office.
 */
public class UploadDocsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the chooser's answer.
     */
    static final int CHOOSE_DOCUMENT = 1212;
    String documentPath;
    ImageView imgDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_docs);
        showBackNevigation();
        imgDocument = (ImageView) findViewById(R.id.imgDocument);
        findViewById(R.id.btnChooseDocument).setOnClickListener(this);
        findViewById(R.id.btnUploadDocument).setOnClickListener(this);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnChooseDocument:
                Intent in = new Intent();
                in.setType("image/*");
                in.setAction(Intent.ACTION_GET_CONTENT);
                in.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(in, "Select Document"), CHOOSE_DOCUMENT);
                break;
            case R.id.btnUploadDocument:
                uploadDocument();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser (result not OK) or an empty answer leaves the earlier pick, if any,
        // in place.
        if (requestCode == CHOOSE_DOCUMENT && resultCode == RESULT_OK && data != null) {
            String picturePath = FilePathPref.getPath(this, data.getData());
            // A null or empty path from FilePathPref is ignored, so the preview and documentPath
            // keep the previous choice.
            if (picturePath != null && !picturePath.equals("")) {
                documentPath = picturePath;
                Picasso.with(this).load(new File(documentPath)).into(imgDocument);
            }
        }
    }

    /**
     * Checks run in order: first a chosen document, then connectivity, and only then the dialog
     * and the request.
     */
    void uploadDocument() {
        if (documentPath == null) {
            Toast.makeText(this, R.string.upload_choose_document, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Util.isConnectingToInternet(this)) {
            Util.showNoInternetDialog(this);
            return;
        }
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.document_upload)
                .setMultipartParameter("user_id", UserInfo.getId())
                .setMultipartFile("document", new File(documentPath))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // A null result means Ion got no parsed JSON back, for example on a
                        // network error, so only the retry toast is shown.
                        if (result == null) {
                            Toast.makeText(UploadDocsActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                        } else if (result.get("success").getAsInt() == 1) {
                            Toast.makeText(UploadDocsActivity.this, R.string.upload_document_done, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // A reply with a success value other than 1 keeps the screen open so
                            // the user can pick again or retry.
                            Toast.makeText(UploadDocsActivity.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
