/*
 * Lists the messages for the current user from the message service, one row per message with its
 * date below. The request runs once in onCreate when a connection is found; its callback refills
 * the messages list the adapter is built on and shows txtNoMessage when the list ends up empty.
 */
package com.jallavex.hifitravels.customer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;

import java.util.ArrayList;

/**
 * The messages the office sent to the passenger (each with its date).
 */
public class MessageActivity extends BaseActivity {

    /**
     * The same list object the adapter displays; it is refilled in place and never replaced.
     */
    ArrayList<JsonObject> messages = new ArrayList<>();
    ArrayAdapter<JsonObject> adapter;
    TextView txtNoMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        showBackNevigation();
        txtNoMessage = (TextView) findViewById(R.id.txtNoMessage);
        // super.getView inflates or reuses the two-line row and puts toString into text1; both
        // texts are then set from the "message" and "date" fields.
        adapter = new ArrayAdapter<JsonObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                JsonObject message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.get("message").getAsString());
                ((TextView) view.findViewById(android.R.id.text2)).setText(message.get("date").getAsString());
                return view;
            }
        };
        ((ListView) findViewById(R.id.messageList)).setAdapter(adapter);
        if (Util.isConnectingToInternet(this)) {
            getMessages();
        } else {
            Util.showNoInternetDialog(this);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    void getMessages() {
        // The dialog stays up until the callback, which dismisses it before looking at the result.
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.message)
                .setBodyParameter("user_id", UserInfo.getId())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // Null when the request or JSON parsing failed; the rows already shown
                        // stay and a toast asks to try again.
                        if (result == null) {
                            Toast.makeText(MessageActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        messages.clear();
                        // A false status leaves the list cleared, so the empty-state text shows;
                        // each element of "data" must be an object.
                        if (result.get("status").getAsBoolean()) {
                            JsonArray data = result.get("data").getAsJsonArray();
                            for (int i = 0; i < data.size(); i++) {
                                messages.add(data.get(i).getAsJsonObject());
                            }
                        }
                        // Needed because the list was changed directly; without it the ListView
                        // keeps showing the old rows.
                        adapter.notifyDataSetChanged();
                        txtNoMessage.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
