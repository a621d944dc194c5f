/*
 * Shows the passenger's account entries in a two-line list, fetched from finance_list for the
 * current user id when the screen is created. The adapter is built on the entries list, so the
 * callback refills that list in place and then notifies the adapter; a hint text shows when
 * nothing came back. Without a connection no request is made and only the no-internet dialog
 * appears.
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
 * The passenger's account entries: what each was for, the amount, its date and whether it is
 * paid.
 */
public class FinanceActivity extends BaseActivity {

    /**
     * Backing list of the adapter: ArrayAdapter keeps the list it is given, so changes here show
     * once notifyDataSetChanged is called.
     */
    ArrayList<JsonObject> entries = new ArrayList<>();
    ArrayAdapter<JsonObject> adapter;
    TextView txtNoFinance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance);
        showBackNevigation();
        txtNoFinance = (TextView) findViewById(R.id.txtNoFinance);
        // simple_list_item_2 has two text views, and super.getView fills text1 with the object's
        // toString first, which the lines below overwrite; e.g. description "Ride fare" and amount
        // "250" give "Ride fare : 250".
        adapter = new ArrayAdapter<JsonObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                JsonObject entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.get("description").getAsString() + " : " + entry.get("amount").getAsString());
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.get("date").getAsString() + " - " + entry.get("status").getAsString());
                return view;
            }
        };
        ((ListView) findViewById(R.id.financeList)).setAdapter(adapter);
        if (Util.isConnectingToInternet(this)) {
            getFinance();
        } else {
            Util.showNoInternetDialog(this);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    void getFinance() {
        // The wait dialog is dismissed first thing in the callback, whatever the outcome.
        AppDialog.getInstance().showDialog(this);
        Ion.with(this)
                .load(WebServices.finance_list)
                .setBodyParameter("user_id", UserInfo.getId())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        AppDialog.getInstance().dismissDialog();
                        // Null when the request or JSON parsing failed; the rows already shown
                        // stay and only a toast appears.
                        if (result == null) {
                            Toast.makeText(FinanceActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Cleared before refilling so rows are never doubled; a false status
                        // leaves the list empty and so shows txtNoFinance.
                        entries.clear();
                        if (result.get("status").getAsBoolean()) {
                            JsonArray data = result.get("data").getAsJsonArray();
                            for (int i = 0; i < data.size(); i++) {
                                entries.add(data.get(i).getAsJsonObject());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        txtNoFinance.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
