/*
 * Shows one ride request to the driver from the static request map and lets the driver accept,
 * complete or cancel it, message or call the passenger, review them, and save the pickup or drop
 * point as a favourite. onCreate binds views in init, reads the call extras in initFields, and
 * then fills the screen; the ride's "accept" value decides which buttons, sections and server
 * lookups appear. Status changes and push messages go through AsyncTasks that post with
 * JSONParser, and these finish the activity with RESULT_OK on success. Reviews, packages, counters
 * and favourites use Ion callbacks. A call needs opponents loaded into the local user store by
 * startLoadUsers before startCall creates a session and hands over to CallActivity.
 */
package com.jallavex.hifitravels.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.services.SubscribeService;
import com.quickblox.sample.core.utils.Toaster;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.customer.FavoriteLocationModel;
import com.jallavex.hifitravels.customer.PackageModel;
import com.jallavex.hifitravels.customer.RideCounter;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.JSONParser;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.jallavex.hifitravels.videocalling.activities.CallActivity;
import com.jallavex.hifitravels.videocalling.activities.PermissionsActivity;
import com.jallavex.hifitravels.videocalling.db.QbUsersDbManager;
import com.jallavex.hifitravels.videocalling.services.CallService;
import com.jallavex.hifitravels.videocalling.utils.CollectionsUtils;
import com.jallavex.hifitravels.videocalling.utils.Consts;
import com.jallavex.hifitravels.videocalling.utils.PermissionsChecker;
import com.jallavex.hifitravels.videocalling.utils.UsersUtils;
import com.jallavex.hifitravels.videocalling.utils.WebRtcSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Details of a request.
 */
public class RequestedUserActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = RequestedUserActivity.class.getSimpleName();

    private static final long ON_ITEM_CLICK_DELAY = TimeUnit.SECONDS.toMillis(10);
    Button cancelBtn, accBtn, completeBtn, sendPushMessage;
	TextView nameTv;
    LinearLayout hideTelephone;
    ImageView imgPackageInfor;
	TextView numberTv;
	TextView pickupTv,txtPickToFavoriteLocation;
	TextView dropLocTv,txtDropFavoriteLocation;

	/**
	 * Shared, static ride record, set before this activity starts. All values are strings, and
	 * "accept" must be present. startLoadUsers, the send tasks and the click handlers read it
	 * without a null check; onCreate calls getRideDetailOfDriver only when it is set.
	 */
	public static HashMap<String, String> request;
    /**
     * Activity context used by the AsyncTasks' progress dialogs and toasts; onCreate sets it
     * before any task can start.
     */
    Context con;
    RatingBar ratingBar;
    RatingBar ratingBarIndicator;
    /**
     * ride_id and customer_id are copied from request in onCreate only on the non-call path;
     * getReview, submit_review and SendData send them.
     */
    String ride_id;
    /**
     * One parser is shared by both AsyncTask types, and each task calls makeHttpRequest with POST
     * and a list of name/value pairs.
     */
    JSONParser jparser = new JSONParser();
    String customer_id;
    /**
     * Reason chosen in the cancel dialog; it is sent as the second task argument together with
     * accept code "3".
     */
    String selectedItem = "";
    /**
     * Star rating as text from String.valueOf(float), so three stars gives "3.0". It stays empty
     * until the driver touches the bar, and submit_review rejects that.
     */
    String ratingValue = "";
    private PermissionsChecker checker;
    /**
     * True when the activity was opened to return to a running call; initFields sets it from the
     * intent extra and onNewIntent sets it again.
     */
    private boolean isRunForCall;
    private QBUser currentUser;
    private QbUsersDbManager dbManager;
    private WebRtcSessionManager webRtcSessionManager;

    /**
     * NEW_TASK lets a caller that is not an activity start the screen. REORDER_TO_FRONT brings an
     * existing instance forward, and that instance gets the extra through onNewIntent instead of
     * onCreate.
     */
    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, RequestedUserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isRunForCall", isRunForCall);
        context.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.requesteduser_details_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // If the theme already supplies an action bar it is styled directly; otherwise the layout
        // toolbar is installed first. Either way the back arrow is tinted white.
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }else if(toolbar!=null){
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        con = this;
		// init must run first, because it binds the views the detail block below writes to.
		// initFields must run before the check below, since it sets isRunForCall and
		// webRtcSessionManager.
		init();
        initFields();
        initDefaultActionBar();

        // When the screen is reopened for an active call, control passes straight to CallActivity.
        // finish does not stop this method, but isRunForCall keeps the detail block below from
        // running.
        if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
            CallActivity.start(RequestedUserActivity.this, true);
            finish();
        }else if (request != null) {

            getRideDetailOfDriver();
        }

        // Created on every path, because onOptionsItemSelected reads it to check call permissions.
        checker = new PermissionsChecker(getApplicationContext());


        if (request != null) {
            if (!isRunForCall) {

                // Opponents for calls are loaded only when VoIP is enabled in Configs; startCall
                // later reads them from dbManager.
                if (Configs.isVoipEnable)
                    startLoadUsers();

                ride_id = request.get("id");

                customer_id = request.get("sender_id");

                ratingBar=(RatingBar)findViewById(R.id.ratingBar);
                // Layer 2 of the rating bar's layer drawable is tinted, and the same is done for
                // the read-only indicator bar below.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(Color.parseColor("#F89406"), PorterDuff.Mode.SRC_ATOP);

                ratingBarIndicator = (RatingBar) findViewById(R.id.ratingBarIndicator);
                LayerDrawable star = (LayerDrawable) ratingBarIndicator.getProgressDrawable();
                star.getDrawable(2).setColorFilter(Color.parseColor("#F89406"), PorterDuff.Mode.SRC_ATOP);

                // The cost, cost1km, location and drop_location_text entries are trimmed, so they
                // must be present in request.
                imgPackageInfor = (ImageView) findViewById(R.id.imgPackageInfor);
                ((TextView) findViewById(R.id.ride_cost)).setText("Cost per additional km : " + request.get("cost").trim());
                ((TextView) findViewById(R.id.ride_cost_first)).setText("Cost for 1st km Block: " + request.get("cost1km").trim());

                hideTelephone = (LinearLayout) findViewById(R.id.hideTelephone);

                // name is not trimmed; a missing entry prints as "null" through string
                // concatenation instead of throwing.
                nameTv.setText("Name : " + request.get("name"));
                pickupTv.setText("Pickup Location : " + request.get("location").trim());
                dropLocTv.setText("Drop Location : " + request.get("drop_location_text").trim());



                // The phone is shown only when the setting "Tel display after booking" is "y" in
                // any case and either the ride has accept "1" or "Driver Tel number display" is
                // also "y". For example, settings "Y" and "n" with accept "0" give "Not
                // Permitted".
                if (Configs.getAppSettingByName("Tel display after booking") != null && !Configs.getAppSettingByName("Tel display after booking").getValue().equals("") && Configs.getAppSettingByName("Tel display after booking").getValue().equalsIgnoreCase("y")) {
                    if (request.get("accept").equals("1")) {
                        numberTv.setText(request.get("phone").trim());

                    }else if(Configs.getAppSettingByName("Driver Tel number display") != null && !Configs.getAppSettingByName("Driver Tel number display").getValue().equals("") && Configs.getAppSettingByName("Driver Tel number display").getValue().equalsIgnoreCase("y")){
                        numberTv.setText(request.get("phone").trim());
                    }
                    else {
                        numberTv.setText("Not Permitted");
                    }
                } else {

                    numberTv.setText("Not Permitted");

                }




                // A missing or empty distance stays 0.0. The value prints with two decimals, so
                // "7.5" shows as "7.50 km."; text that is not a number would throw
                // NumberFormatException.
                Double estmatDist = 0.0;
                if (request.get("distance") != null && !request.get("distance").equals("")) {
                    estmatDist = Double.parseDouble(request.get("distance"));
                }

                ((TextView) findViewById(R.id.estimateDistance)).setText("Estimated Distance (1 way) : " + String.format("%.2f", estmatDist) + " km.");


                // Price follows the same rule as distance: a missing or empty value shows 0.00.
                Double priceDou = 0.0;
                if (request.get("price") != null && !request.get("price").equals("")) {
                    priceDou = Double.parseDouble(request.get("price"));
                }
                ((TextView) findViewById(R.id.estimateCost)).setText("Estimated Cost (1 way) : " + String.format("%.2f", priceDou));

                ((TextView) findViewById(R.id.selectedPackage)).setText("Selected Package : " + request.get("package_name"));


                // Accept "2", which the complete button sends, loads any existing review and hides
                // the phone. "1", "0" and "4" show the pickup map section. "3", which the cancel
                // dialog sends, hides the phone and shows the stored reason.
                if (request.get("accept").equals("2")) {
                    getReview();
                    hideTelephone.setVisibility(LinearLayout.GONE);
                } else if(request.get("accept").equals("1")||request.get("accept").equals("0")||request.get("accept").equals("4")){
                    findViewById(R.id.show_pickup).setVisibility(View.VISIBLE);
                } else if (request.get("accept").equals("3")) {
                    hideTelephone.setVisibility(LinearLayout.GONE);
                    findViewById(R.id.cancelRideReason).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.cancelRideReason)).setText("Cancel Reason :" + request.get("cancelreason"));

                }

                // The average arrives as text, so a missing or empty value or the literal "null"
                // falls back to zero stars; any other text must parse as a float.
                if (request.get("customer_avg_rate") != null && !request.get("customer_avg_rate").equals("") && !request.get("customer_avg_rate").equals("null")) {
                    ratingBarIndicator.setRating(Float.parseFloat(request.get("customer_avg_rate")));
                } else {
                    ratingBarIndicator.setRating(0);
                }
                // Only the latest value is kept, and nothing is sent until submit_review.
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating,
                                                boolean fromUser) {
                        ratingValue = String.valueOf(rating);
                    }
                });

                // The info icon shows only when package_id is set. The click handler repeats the
                // check and shows an alert otherwise.
                if (request.get("package_id") != null && !request.get("package_id").equals("")) {
                    imgPackageInfor.setVisibility(View.VISIBLE);
                } else {
                    imgPackageInfor.setVisibility(View.GONE);
                }
                imgPackageInfor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (request.get("package_id") != null && !request.get("package_id").equals(""))
                            getPackageDetailByPackageId(request.get("package_id"));
                        else
                            Configs.showAlertDialog(RequestedUserActivity.this, "Package Info", "Package Not Selected");
                    }
                });

                // The pickup point is stored as "latitude,longitude", for example "12.9,77.6",
                // together with the trimmed pickup text. Integer.valueOf requires UserInfo.getId
                // to be numeric.
                txtPickToFavoriteLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoriteLocationModel favoriteLocationModel = new FavoriteLocationModel();
                        favoriteLocationModel.setUser_id(Integer.valueOf(UserInfo.getId()));
                        favoriteLocationModel.setGps(request.get("latitude") + "," + request.get("longitude"));
                        favoriteLocationModel.setGps_text(request.get("location").trim());
                        askForAddTitileToFavorite(favoriteLocationModel);

                    }
                });
                // The drop point uses the droplocation entry as given, unlike pickup, which joins
                // two fields.
                txtDropFavoriteLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FavoriteLocationModel favoriteLocationModel = new FavoriteLocationModel();
                        favoriteLocationModel.setUser_id(Integer.valueOf(UserInfo.getId()));
                        favoriteLocationModel.setGps(request.get("droplocation"));
                        favoriteLocationModel.setGps_text(request.get("drop_location_text").trim());
                        askForAddTitileToFavorite(favoriteLocationModel);

                    }
                });

            }

        }

	}

    /**
     * Posts the package id and shows only the first package in data. A null result, a false status
     * or an empty array shows nothing, and parse errors inside the loop are printed and dropped.
     */
    public void getPackageDetailByPackageId(String package_id) {
        Ion.with(this).load(WebServices.list_packages).setBodyParameter("package_id", package_id).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {
                    Log.v("package", result.toString());
                    boolean status = result.get("status").getAsBoolean();
                    if (status) {
                        try {
                            JsonArray array = result.get("data").getAsJsonArray();

                            for (int i = 0; i < array.size(); i++) {
                                PackageModel packageModel = new PackageModel(array.get(i).getAsJsonObject().toString());
                                // showPackageInfo builds a dialog from this one model, and the
                                // return stops the loop after it.
                                showPackageInfo(packageModel);
                                return;
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                }

            }
        });
    }

    /**
     * Reuses the package list item layout as the dialog body and hides its book button because the
     * ride already exists. The red remark warns that the estimate may differ.
     */
    void showPackageInfo(PackageModel packageModel) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Package Info");
        View dialogView = getLayoutInflater().inflate(R.layout.package_list_item, null);
        dialogBuilder.setView(dialogView);


        TextView txtPackageName = (TextView) dialogView.findViewById(R.id.txtPackageName);
        TextView txtPrice = (TextView) dialogView.findViewById(R.id.txtPrice);
        TextView txtKm = (TextView) dialogView.findViewById(R.id.txtKm);
        TextView txtTime = (TextView) dialogView.findViewById(R.id.txtTime);
        TextView txtAddiKmPrice = (TextView) dialogView.findViewById(R.id.txtAddiKmPrice);
        TextView txtAddMinPrice = (TextView) dialogView.findViewById(R.id.txtAddMinPrice);
        Button bookPackage = (Button) dialogView.findViewById(R.id.bookPackage);
        bookPackage.setVisibility(View.GONE);
        TextView txtRemark = (TextView) dialogView.findViewById(R.id.txtRemark);

        txtPackageName.setText("Package Name : " + packageModel.getPackage_name());
        txtPrice.setText(Configs.fromHtml("Price for 1<sup>st</sup> km block : " + packageModel.getPrice()));
        txtAddiKmPrice.setText("Price per additional km : " + packageModel.getAdditional_km_price());//km
        txtAddMinPrice.setText("Price per additional minute : " + packageModel.getAdditional_minute_price());//minute
        txtTime.setText("Allocated Ride Time (minutes) : " + packageModel.getTime());
        txtKm.setText(Configs.fromHtml("1<sup>st</sup> km block : " + packageModel.getKm()));
        txtRemark.setText(Configs.fromHtml("<font color='red'>Passenger has selected a Package for this ride and the estimated cost for the ride displayed on the previous screen may be different due to selection of package & actual distance.</font>"));

        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });


        dialogBuilder.show();
    }

    /**
     * The generated view binder binds this to the pickup view. It opens TrackCustomerLocation at
     * the passenger's pickup, with the passenger's name as the title.
     */
    @OnClick(R.id.view_customer_pickup_location)
    public void showPickUpLocation() {
        // Latitude and longitude must be non-null, because they are trimmed.
        Intent intent = new Intent(this, TrackCustomerLocation.class);

        intent.putExtra(TrackCustomerLocation.la, request.get("latitude").trim());
        intent.putExtra(TrackCustomerLocation.lo, request.get("longitude").trim());
        intent.putExtra(TrackCustomerLocation.TITLE, request.get("name"));
        startActivity(intent);
    }

    /**
     * Called only for accept "2". success 0 means there is no review yet and shows the entry form.
     * Otherwise the first result decides: a driver review text shows the detail card with that
     * text, a driver_avg_rate that is neither empty nor "0.0" shows the card without text, and
     * anything else shows the entry form.
     */
    public void getReview() {
        Ion.with(this).load(WebServices.get_ride_review).setBodyParameter("taxi_ride_id", ride_id).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {

                    Log.v("result", result.toString());
                    if (result.get("success").getAsInt() == 0) {
                        ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(LinearLayout.VISIBLE);
                    } else {
                        JsonObject object = result.get("result").getAsJsonArray().get(0).getAsJsonObject();
                        if (!object.get("customer_review").getAsString().equals("")) {

                        }
                        if (!object.get("driver_review").getAsString().equals("")) {

                            ((CardView) findViewById(R.id.review_layout_detail)).setVisibility(CardView.VISIBLE);
                            ((TextView) findViewById(R.id.driver_review)).setText(object.get("driver_review").getAsString());

                        } else {

                            if(!object.get("driver_avg_rate").getAsString().equals("") && !object.get("driver_avg_rate").getAsString().equals("0.0")){
                                ((CardView) findViewById(R.id.review_layout_detail)).setVisibility(CardView.VISIBLE);
                            }else{
                                ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(LinearLayout.VISIBLE);
                            }
                        }

                    }

                } else if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }
   /**
    * Rejects an empty rating (the bar was never touched) and "0.0". Otherwise it posts the rating,
    * the review text and both ids with category "driver".
    */
   @OnClick(R.id.submit_review)
	public void submit_review() {


		if (ratingValue.equals(""))
			Toast.makeText(this, "Please give rating.", Toast.LENGTH_SHORT).show();

		else if (ratingValue.equals("0.0"))
			Toast.makeText(this, "Minimum one star require for rating.", Toast.LENGTH_SHORT).show();
		else {

            Ion.with(this).load(WebServices.ride_review)
                    .setBodyParameter("customer_id", customer_id)
                    .setBodyParameter("driver_review", ((EditText)findViewById(R.id.review)).getText().toString())
                    .setBodyParameter("driver_id", UserInfo.getId())
                    .setBodyParameter("taxi_ride_id", ride_id)
                    .setBodyParameter("driver_rate", ratingValue)
                    .setBodyParameter("category", "driver")




                    .asJsonObject().setCallback(new FutureCallback<JsonObject>() {

                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Only success 1 hides the form; any other code leaves it visible with no
                    // message, while a null result asks the driver to try again.
                    if (result != null) {


                        if (result.get("success").getAsInt() == 1) {

                            ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(LinearLayout.GONE);
                            Toast.makeText(RequestedUserActivity.this, "Review saved successfully and display shortly.", Toast.LENGTH_SHORT).show();

                        }

                    } else {
                        Toast.makeText(RequestedUserActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

	/**
	 * Binds the views and sets which buttons show for the request's accept value; a value outside
	 * 0 to 4 leaves the layout defaults. For example, "1" hides accept and cancel so only complete
	 * and push remain, while "2" and "3" hide all four buttons.
	 */
	private void init() {

        nameTv = (TextView) findViewById(R.id.requestDetailsName);
        numberTv = (TextView) findViewById(R.id.requestDetailsPhone);
        pickupTv = (TextView) findViewById(R.id.requestDetailsPickup);
        txtPickToFavoriteLocation = (TextView) findViewById(R.id.txtPickToFavoriteLocation);

        dropLocTv = (TextView) findViewById(R.id.requestDetailsDrop);
		txtDropFavoriteLocation =(TextView)findViewById(R.id.txtDropFavoriteLocation);
		cancelBtn = (Button) findViewById(R.id.requestDetailsCancelBtn);
		accBtn = (Button) findViewById(R.id.requestDetailsAccBtn);
        completeBtn = (Button) findViewById(R.id.requestDetailsCompleteBtn);
        sendPushMessage = (Button) findViewById(R.id.sendPushMessage);

		accBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
        completeBtn.setOnClickListener(this);

        sendPushMessage.setOnClickListener(this);
        // request may be null here, because onCreate calls this before its own null check.
        if(request!=null) {
            if (request.get("accept").equals("0") || request.get("accept").equals("4")) {
                sendPushMessage.setVisibility(View.GONE);
                completeBtn.setVisibility(View.GONE);
                dropLocTv.setVisibility(View.GONE);
            }

            if (request.get("accept").equals("1")) {
                cancelBtn.setVisibility(View.GONE);
                accBtn.setVisibility(View.GONE);
                dropLocTv.setVisibility(View.VISIBLE);

            }
            if (request.get("accept").equals("2")) {
                accBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);

                completeBtn.setVisibility(View.GONE);
                sendPushMessage.setVisibility(View.GONE);
                dropLocTv.setVisibility(View.VISIBLE);

            }
            if (request.get("accept").equals("3")) {
                accBtn.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                completeBtn.setVisibility(View.GONE);

                sendPushMessage.setVisibility(View.GONE);
                dropLocTv.setVisibility(View.VISIBLE);

            }
        }
	}


    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Accept sends code "1" and complete sends "2" straight away. Cancel first asks for a reason
     * through the dialog, which sends "3". The push button acts only for a ride with accept "1".
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.requestDetailsCancelBtn:
       onCreateDialogSingleChoice().show();
	
			break;
		case R.id.requestDetailsAccBtn:

			new SendData().execute("1");
			
			break;
		case R.id.requestDetailsCompleteBtn:
			new SendData().execute("2");									
			break;
            
        case R.id.sendPushMessage:
            	if(request.get("accept").equals("1")){
                    new SendPushMessage().execute();
            	}
			break;
            
		default:
			break;
		}

	}
	
  
    /**
     * The dialog cannot be cancelled, so the driver must press Submit or Cancel. selectedItem is
     * preset to the first reason because the list starts with index 0 checked and its listener
     * fires only when the choice changes. Configs.cancel_reason must not be empty.
     */
    public Dialog onCreateDialogSingleChoice() {
        //Initialize the Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
        builder.setCancelable(false);

        selectedItem=Configs.cancel_reason[0];
        builder.setTitle("Reason For Cancel")
                .setSingleChoiceItems(Configs.cancel_reason, 0, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                       selectedItem=Configs.cancel_reason[item].toString();
                    }




                })

                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    	             // The dialog closes right after the task starts; the task
                    	             // reports its outcome through its own progress dialog and
                    	             // toast.
                    	             new SendData().execute("3", selectedItem);

                        dialog.dismiss();

                    }
                })



                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        dialog.dismiss();

                    }
                });
        return builder.create();
    }

    /**
     * Uses the application context for the request and fills five counters from the first data
     * element. Called only when request is set; a null result or a false status leaves the
     * counters untouched.
     */
    public void getRideDetailOfDriver() {

        Ion.with(getApplicationContext()).load(WebServices.ride_counter).setBodyParameter("customer_id", request.get("sender_id")).setBodyParameter("driver_id", request.get("driver_id")).setBodyParameter("total_ride", "driver").asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result != null) {


                    if (result.get("status").getAsBoolean()) {


                        JsonObject data = result.get("data").getAsJsonArray().get(0).getAsJsonObject();

                            if (data != null) {

                                RideCounter rideCounter = new RideCounter(data);


                                ((TextView) findViewById(R.id.txttotalRide)).setText(Configs.fromHtml("<font color='#34495E'>" + rideCounter.getTotal_ride() + " Requests in total by Passenger</font>"));
                                ((TextView) findViewById(R.id.txtRideWithPassenger)).setText(Configs.fromHtml("<font color='#D35400'>" + rideCounter.getTotal_ride_pass_dri() + " Requests from Passenger to You</font>"));

                                ((TextView) findViewById(R.id.txtTotalCompletedRide)).setText(Configs.fromHtml("<font color='#1E824C'>" + rideCounter.getComplete_ride() + " Completed Requests from Passenger with You</font>"));
                                ((TextView) findViewById(R.id.txtPendingRide)).setText(Configs.fromHtml("<font color='#6C7A89'>" + rideCounter.getPending_ride() + " Requests from Passenger Pending with You</font>"));
                                ((TextView) findViewById(R.id.txtCancelRide)).setText(Configs.fromHtml("<font color='#96281B'>" + rideCounter.getCancelled_ride() + " Requests from Passenger Cancelled by You</font>"));


                            }

                        }


                }
            }
        });

    }


    // update the request on our server on accept, complete or cancel
	class SendData extends AsyncTask<String, String, String> {
		ProgressDialog pDialog;
		String message = "";
		/**
		 * Written in doInBackground and read in onPostExecute on the main thread. error 1 marks
		 * any exception, and success holds the server's code.
		 */
		int success = -1, error = 0;
		boolean driver = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog can be cancelled, so the driver may dismiss it while the request is still
			// running; onPostExecute still handles the result.
			pDialog = new ProgressDialog(con);
			pDialog.setMessage("Sending data. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();

		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(String... st) {

			// Building Parameters
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

			// st[0] is the accept code, and st[1] is read only for code "3", so callers must pass
			// the reason in that case. id comes from request, and customer_id from the field
			// copied in onCreate.
			params.add(new Pair("id", request.get("id")));
			params.add(new Pair("customer_id", customer_id));
			params.add(new Pair("accept", st[0]));
            if(st[0].equals("3"))
                params.add(new Pair("cancelreason", st[1]));

			JSONObject jobj = null;
			// Any failure, including a null response or missing keys, becomes error 1 rather than
			// a crash.
			try {

				// getting JSON string from URL
				jobj = jparser.makeHttpRequest(WebServices.requested_user_dataSendUrl, "POST", params);
				success = jobj.getInt("success");
				message = jobj.getString("message");
			} catch (Exception e) {
				error = 1;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			pDialog.dismiss();

			// Errors are split by connectivity: online shows the retry toast, offline shows the
			// no-internet dialog. Otherwise the server message is always shown, and success 1
			// returns RESULT_OK and closes the screen so the caller can react.
			if (error == 1) {
				if (Util.isConnectingToInternet(con))
					Toast.makeText(con, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
				else Util.showNoInternetDialog(con);
			} else {
				Toast.makeText(con, message, Toast.LENGTH_LONG).show();
				if (success != 0 && success == 1) {
					RequestedUserActivity.this.setResult(Activity.RESULT_OK);
					RequestedUserActivity.this.finish();
				}
			}
		}

	}
	
	/**
	 * Asks the server to push a message to the passenger, keyed by the sender id; error handling
	 * and the finish on success 1 work as in SendData.
	 */
	class SendPushMessage extends AsyncTask<String, String, String> {
        ProgressDialog pDialog;
        String message = "";
        int success = -1, error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(con);
            pDialog.setMessage("Sending Message. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();

        }

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(String... st) {

            // Building Parameters
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

            
            params.add(new Pair("user_id", request.get("sender_id")));
            JSONObject jobj = null;
            try {

                // getting JSON string from URL
                jobj = jparser.makeHttpRequest(WebServices.sendPushMessageToPassenger, "POST", params);
                success = jobj.getInt("success");
                message = jobj.getString("message");
            } catch (Exception e) {
                error = 1;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            pDialog.dismiss();

            if (error == 1) {
                if (Util.isConnectingToInternet(con))
                    Toast.makeText(con, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                else Util.showNoInternetDialog(con);
            } else {
                Toast.makeText(con, message, Toast.LENGTH_LONG).show();
                if (success != 0 && success == 1) {
                    RequestedUserActivity.this.setResult(Activity.RESULT_OK);
                    RequestedUserActivity.this.finish();
                }
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {

            case android.R.id.home:
                finish();
                handled = true;
                break;

            case R.id.call_action_audio:
            case R.id.call_action_video:
                boolean isVideoCall = id == R.id.call_action_video;
                // A video call needs the full Consts.PERMISSIONS set, while an audio call needs
                // only RECORD_AUDIO, and PermissionsActivity is told to check audio only for audio
                // calls. If the permissions are present but chat is not logged in, no call starts
                // on this tap. The item counts as handled in every case.
                if (checker.lacksPermissions(isVideoCall ? Consts.PERMISSIONS : new String[]{Manifest.permission.RECORD_AUDIO})) {
                    startPermissionsActivity(!isVideoCall);
                } else if (isLoggedInChat()) {
                    startCall(isVideoCall);
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Receives the extra when start reorders an existing instance. Unlike onCreate, it opens
     * CallActivity without finishing this screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            isRunForCall = intent.getExtras().getBoolean("isRunForCall");
            if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
                CallActivity.start(this, true);
            }
        }
    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }

    /**
     * Must run before the call checks in onCreate and before startCall. It reads isRunForCall and
     * gets the QuickBlox user and the session singleton.
     */
    private void initFields() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isRunForCall = extras.getBoolean("isRunForCall");
        }


        currentUser = sharedPrefsHelper.getQbUser();

        dbManager = QbUsersDbManager.getInstance(getApplicationContext());


        webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());

    }

    /**
     * When chat is offline, this returns false and starts a background relogin, so the driver has
     * to tap the call item again after it reconnects.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * A relogin happens only if a QuickBlox user is saved; otherwise nothing starts.
     */
    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(this, qbUser);
        }
    }

    private void showSettings() {
           }

    /**
     * Opponents are the selected ids among the users that startLoadUsers saved. The new session is
     * stored in WebRtcSessionManager before CallActivity starts, so the call screen can find it,
     * and the passenger gets a push notice through setPassengerNotification first.
     */
    private void startCall(boolean isVideoCall) {
        Log.d(TAG, "startCall()");
        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(dbManager.getAllUsers());
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);
        setPassengerNotification();
        CallActivity.start(this, false);
        Log.d(TAG, "conferenceType = " + conferenceType);
    }

    private void initActionBarWithSelectedUsers(int countSelectedUsers) {
        setActionBarTitle(
                String.format(getString((countSelectedUsers > 1) ? R.string.tile_many_users_selected : R.string.title_one_user_selected),
                        countSelectedUsers));
    }
    /**
     * Sends a push to the passenger without waiting for it; the callback ignores both the result
     * and any error.
     */
    public void setPassengerNotification() {

        Ion.with(getApplicationContext()).load(WebServices.send_push_video).setBodyParameter("user_id", request.get("sender_id")).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

            @Override
            public void onCompleted(Exception e, JsonObject result) {

            }
        });
    }
    /**
     * Runs in order: stop the push subscription, log out of the call service, then clear local
     * data and delete the user.
     */
    private void logOut() {
        unsubscribeFromPushes();
        startLogoutCommand();
        removeAllUserData();
    }

    private void startLogoutCommand() {
        CallService.logout(this);
    }

    private void unsubscribeFromPushes() {
        SubscribeService.unSubscribeFromPushes(this);
    }

    /**
     * Local user data is cleared first. The remote delete runs asynchronously and its outcome is
     * only logged. currentUser must be set, which initFields does.
     */
    private void removeAllUserData() {
        UsersUtils.removeUserData(getApplicationContext());
        requestExecutor.deleteCurrentUser(currentUser.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                Log.d(TAG, "Current user was deleted from QB");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Current user wasn't deleted from QB " + e);
            }
        });
    }

    /**
     * The tag is "ID" plus the passenger id, so sender "42" gives "ID42". The users found are
     * saved to dbManager for startCall. On error, a snackbar offers a retry that calls this method
     * again with the same tag.
     */
    private void startLoadUsers() {
        String currentRoomName = "ID"+request.get("sender_id");
        showProgressDialog(R.string.dlg_loading_opponents);
        requestExecutor.loadUsersByTag(currentRoomName, new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> result, Bundle params) {
                hideProgressDialog();
                dbManager.saveAllUsers(result, true);
            }

            @Override
            public void onError(QBResponseException responseException) {
                hideProgressDialog();
                showErrorSnackbar(R.string.loading_users_error, responseException, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startLoadUsers();
                    }
                });
            }
        });
    }

    /**
     * The description is the trimmed text, which may be empty; Cancel discards the model.
     */
    void askForAddTitileToFavorite(final FavoriteLocationModel favoriteLocationModel) {
        final EditText taskEditText = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add a Favourite Location")
                .setMessage(getResources().getString(R.string.add_fav_location_msg))
                .setView(taskEditText)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String taskEditTextStr = taskEditText.getText().toString().trim();

                        favoriteLocationModel.setDescription(taskEditTextStr);
                        addToFavoriteLocation(favoriteLocationModel);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }
    /**
     * Shows the app dialog, posts the location with status "1", and dismisses the dialog on
     * completion whether or not the request succeeded; the response text is not read.
     */
    public void addToFavoriteLocation(FavoriteLocationModel favoriteLocationModel) {

        AppDialog.getInstance().showDialog(this, false);
        Ion.with(this).load(WebServices.add_to_favorite_location)
                .setBodyParameter("user_id", String.valueOf(favoriteLocationModel.getUser_id()))
                .setBodyParameter("description", favoriteLocationModel.getDescription())
                .setBodyParameter("gps", favoriteLocationModel.getGps())
                .setBodyParameter("gps_text", favoriteLocationModel.getGps_text())
                .setBodyParameter("status", "1")


                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                AppDialog.getInstance().dismissDialog();

            }
        });
    }
}
