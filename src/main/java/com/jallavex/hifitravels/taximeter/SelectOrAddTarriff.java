/*
 * Shows one form that either creates a tariff or edits the one passed in the "tarrifftoedit"
 * intent extra, and that extra decides the title, button text and prefilled values. On submit it
 * checks connectivity, then runs isValid. It then builds or updates a TarriffModel from the
 * trimmed field text, stores it with PrefUtils.setCurrentTarriff and starts AddTarrifTask or
 * EditTarriffTask with this activity. An edit is refused with a dialog when the current user has a
 * particular referrer or the tariff has a nonzero vehicle id. setResonse and setResonseafterEdit
 * report the outcome, and the success dialog and back arrow both return to AddOrEditTarriff and
 * finish this screen.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.api.AddTarrifTask;
import com.jallavex.hifitravels.taximeter.api.EditTarriffTask;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

public class SelectOrAddTarriff extends AppCompatActivity {

    TextView txtCurrency, txtAdditionPrice, txtAdditionMinuteprice, txtTitleAddOrEdit;
    ImageView rippleBack;
    Button rippleAddnewTarrif;
    EditText edtTarriifName;
    EditText spnFirstBlockKm;
    EditText spnFirstBlockPrice;
    EditText spnAdditionalDistance;
    EditText spnFreeWaitingMinutes;
    EditText spnAdditionMinutesPrice;

    /**
     * Tariff being edited, or null in add mode; it is read once in onCreate and its fields are
     * overwritten in place when an edit is submitted.
     */
    TarriffModel editModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtarriff);

        // A missing extra gives null, which keeps the screen in add mode for its whole life.
        editModel = (TarriffModel) getIntent().getSerializableExtra("tarrifftoedit");

        // Must run before the mode branch below, which writes into the views bound here.
        initializeView();

        if (editModel != null) {
            txtTitleAddOrEdit.setText("Edit Tariff");
            rippleAddnewTarrif.setText("Edit Tariff");
            edtTarriifName.setText(editModel.getTariff_name());
            spnFirstBlockKm.setText(editModel.getFirst_km_distance_block());
            spnFirstBlockPrice.setText(editModel.getFirst_distance_block_price());
            spnAdditionalDistance.setText(editModel.getAdditional_distance_price());

            spnFreeWaitingMinutes.setText(editModel.getFree_waiting_min());
            spnAdditionMinutesPrice.setText(editModel.getPrice_per_waiting_min());
        } else {
            txtTitleAddOrEdit.setText("Add New Tariff");
            rippleAddnewTarrif.setText("Add Tariff");
        }

        // Opens a fresh AddOrEditTarriff and finishes this screen instead of relying on the back
        // stack; whatever was typed is discarded.
        rippleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectOrAddTarriff.this, AddOrEditTarriff.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.back_slide_in, R.anim.back_slide_out);
            }
        });

        rippleAddnewTarrif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked before validation, so when offline only the alert
                // appears and no field errors are set.
                boolean isConnected = checkConnection();
                if (isConnected) {
                    if (isValid()) {
                        if (editModel == null) {
                            UserProfile userProfile = PrefUtils.getCurrentUser(SelectOrAddTarriff.this);

                            // Add mode builds a new model owned by the current user; isValid has
                            // already ensured the name and the three distance fields are
                            // non-empty.
                            TarriffModel tarriffModel = new TarriffModel();
                            tarriffModel.setUser_id(userProfile.getId());
                            tarriffModel.setTariff_name(edtTarriifName.getText().toString().trim());
                            tarriffModel.setFirst_km_distance_block(spnFirstBlockKm.getText().toString().trim());
                            tarriffModel.setFirst_distance_block_price(spnFirstBlockPrice.getText().toString().trim());
                            tarriffModel.setAdditional_distance_price(spnAdditionalDistance.getText().toString().trim());
                            // The waiting fields are optional, so blank input is sent as "0": "  "
                            // trims to "" and becomes "0", while " 5 " becomes "5".
                            tarriffModel.setFree_waiting_min(spnFreeWaitingMinutes.getText().toString().trim()!=null
                                    &&!spnFreeWaitingMinutes.getText().toString().trim().equals("")?spnFreeWaitingMinutes.getText().toString().trim():"0");
                            tarriffModel.setPrice_per_waiting_min(spnAdditionMinutesPrice.getText().toString().trim()!=null
                                    &&!spnAdditionMinutesPrice.getText().toString().trim().equals("")?spnAdditionMinutesPrice.getText().toString().trim():"0");

                            // The model is stored as the current tariff before the task starts,
                            // and the task is given only this activity.
                            PrefUtils.setCurrentTarriff(tarriffModel, SelectOrAddTarriff.this);

                            new AddTarrifTask(SelectOrAddTarriff.this).execute();
                        } else {
                            UserProfile profile = PrefUtils.getCurrentUser(SelectOrAddTarriff.this);
                            // Editing is blocked for users whose referrer equals a fixed name,
                            // ignoring case; a null profile or referrer falls through to the
                            // vehicle check.
                            if (profile != null && profile.getReferred_by() != null &&
                                    profile.getReferred_by().equalsIgnoreCase("hifitravels")) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectOrAddTarriff.this);

                                // Setting Dialog Title
                                alertDialog.setTitle("Blocked Update");

                                // Setting Dialog Message
                                alertDialog.setMessage("You are not allowed to edit this tariff. Pls contact Admin Office. Tks.");

                                // On pressing Ok button
                                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                // Showing Alert Message
                                alertDialog.show();
                            } else {
                                // Only a tariff with vehicle id 0 may be edited; any other id
                                // shows the second blocked dialog and nothing is sent.
                                if (editModel.getVehicle_id() == 0) {
                                    // Fields are written onto editModel itself rather than a copy,
                                    // with the same "0" default for blank waiting fields as in add
                                    // mode.
                                    editModel.setTariff_name(edtTarriifName.getText().toString().trim());
                                    editModel.setFirst_km_distance_block(spnFirstBlockKm.getText().toString().trim());
                                    editModel.setFirst_distance_block_price(spnFirstBlockPrice.getText().toString().trim());
                                    editModel.setAdditional_distance_price(spnAdditionalDistance.getText().toString().trim());

                                    editModel.setFree_waiting_min(spnFreeWaitingMinutes.getText().toString().trim()!=null
                                            && !spnFreeWaitingMinutes.getText().toString().trim().equals("")? spnFreeWaitingMinutes.getText().toString().trim():"0");
                                    editModel.setPrice_per_waiting_min(spnAdditionMinutesPrice.getText().toString().trim()!=null
                                            && !spnAdditionMinutesPrice.getText().toString().trim().equals("")? spnAdditionMinutesPrice.getText().toString().trim():"0");

                                    // Same store-then-start order as add mode, here with
                                    // EditTarriffTask.
                                    PrefUtils.setCurrentTarriff(editModel, SelectOrAddTarriff.this);

                                    new EditTarriffTask(SelectOrAddTarriff.this).execute();
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SelectOrAddTarriff.this);

                                    // Setting Dialog Title
                                    alertDialog.setTitle("Blocked Update");

                                    // Setting Dialog Message
                                    alertDialog.setMessage("You are NOT ALLOWED to edit this tariff. Pls contact Admin.");

                                    // On pressing Ok button
                                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    // Showing Alert Message
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Binds every view and writes the stored currency symbol into the price labels; for example, a
     * symbol "$" makes the waiting label read "Price per Waiting Minute ($)".
     */
    private void initializeView() {
        txtTitleAddOrEdit = (TextView) findViewById(R.id.txtTitleAddOrEdit);
        rippleBack = (ImageView) findViewById(R.id.rippleBack);
        rippleAddnewTarrif = (Button) findViewById(R.id.rippleAddnewTarrif);
        edtTarriifName = (EditText) findViewById(R.id.edtTarriifName);
        spnFirstBlockKm = (EditText) findViewById(R.id.spnFirstBlockKm);
        spnFirstBlockPrice = (EditText) findViewById(R.id.spnFirstBlockPrice);
        spnAdditionalDistance = (EditText) findViewById(R.id.spnAdditionalDistance);
        spnFreeWaitingMinutes = (EditText) findViewById(R.id.spnFreeWaitingMinutes);
        spnAdditionMinutesPrice = (EditText) findViewById(R.id.spnAdditionMinutesPrice);
        txtCurrency = (TextView) findViewById(R.id.txtCurrency);
        txtAdditionPrice = (TextView) findViewById(R.id.txtAdditionPrice);
        txtAdditionMinuteprice = (TextView) findViewById(R.id.txtAdditionMinuteprice);
        txtCurrency.setText(PrefUtils.getCurrencySymbol(this));
        txtAdditionPrice.setText(PrefUtils.getCurrencySymbol(this));
        txtAdditionMinuteprice.setText("Price per Waiting Minute (" + PrefUtils.getCurrencySymbol(this) + ")");


    }

    /**
     * Fields are checked in order and only the first failing one gets an error. The waiting fields
     * are not checked.
     */
    boolean isValid() {
        // Starts false, so any failing check returns false; only the final else sets it true.
        boolean valied = false;

        if (edtTarriifName.getText().toString().trim().equals("")) {
            edtTarriifName.setError("Enter name");
        } else if (spnFirstBlockKm.getText().toString().trim().equals("")) {
            spnFirstBlockKm.setError("Please enter distance block");
        } else if (spnFirstBlockPrice.getText().toString().trim().equals("")) {
            spnFirstBlockPrice.setError("Please enter first distance block Price");
        } else if (spnAdditionalDistance.getText().toString().trim().equals("")) {
            spnAdditionalDistance.setError("Please enter additional distance block Price");
        } else {
            valied = true;
        }
        return valied;
    }

    /**
     * Shows the connection alert itself, so callers need only the returned flag; the receiver's
     * isConnected is called statically, without an instance.
     */
    private boolean checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (!isConnected) {
            Configs.showAlertDialog(this, "Internet connection", "Sorry! Not connected to internet");
        }
        return isConnected;
    }

    /**
     * Shared by the add and edit success paths; its Ok button navigates like the back arrow,
     * opening AddOrEditTarriff and finishing this screen.
     */
    void showSuccessDialog(String tit,String messga){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(tit);

        // Setting Dialog Message
        alertDialog.setMessage(messga);

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SelectOrAddTarriff.this,AddOrEditTarriff.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.back_slide_in,R.anim.back_slide_out);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * A non-empty status is shown as a tariff-limit message and the screen stays open; null or
     * empty counts as success and leads to the navigating success dialog.
     */
    public void setResonse(String stues) {

        if (stues != null && !stues.equals("")) {
            Configs.showAlertDialog(this, "Tariff Limit Exceeded", stues);
        } else {
            showSuccessDialog("Add Success","Tariff added successfully");
        }

    }

    /**
     * Unlike setResonse, this takes no status and always shows the update success dialog.
     */
    public void setResonseafterEdit(){
        showSuccessDialog("Edit Success","Tariff updated successfully");
    }
}
