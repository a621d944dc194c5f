/*
 * Shows one ride request to the passenger, taken from the static request map, and offers actions
 * that depend on the request's accept code. onCreate styles the toolbar, binds views in init and
 * reads call state in initFields. Unless the screen was opened for a call, it then fills the
 * driver, cost, route and rating fields and asks the server for the driver's ride counters, the
 * review state and, when VoIP is enabled, the call opponents. Button and menu handlers let the
 * passenger cancel with a reason, rate the driver, track an accepted driver, save the pickup or
 * drop point as a favourite, view package details, and start an audio or video call. Every server
 * call goes through Ion asynchronously and updates views from its callback.
 */
package com.jallavex.hifitravels.customer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.driver.RequestedUserActivity;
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
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener itself so init can route the track button through onClick; the
 * review and cancel buttons are bound by the generated binder instead.
 */
public class UserRequestDetailsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = RequestedUserActivity.class.getSimpleName();
    TextView nameTv, numberTv, pickupTv, dropTv,txtPickToFavoriteLocation,txtDropFavoriteLocation;
    Button trackBtn;

    JSONParser jparser = new JSONParser();
    String ride_id;
    String driver_id;
    /**
     * Static, so every instance shares it, and this class only reads it. onCreate renders nothing
     * from it when it is null; the keys used include id, driver_id, accept, cost, the location
     * fields and the image paths.
     */
    public static HashMap<String, String> request;

    /**
     * Ten seconds expressed in milliseconds, that is 10000.
     */
    private static final long ON_ITEM_CLICK_DELAY = TimeUnit.SECONDS.toMillis(10);

    private QbUsersDbManager dbManager;
    private WebRtcSessionManager webRtcSessionManager;
    private QBUser currentUser;
    /**
     * True when the screen was opened to bring an active call forward; set from the isRunForCall
     * extra in initFields and again in onNewIntent.
     */
    private boolean isRunForCall;
    /**
     * Created in onCreate only on the request branch; onOptionsItemSelected uses it to check call
     * permissions.
     */
    private PermissionsChecker checker;
    Context con;

    ImageView imgDriverProfile, imgDriverCompanyProfile, imgDriverCarImage1, imgDriverCarImage2,imgPackageInfor;

    RatingBar ratingBar, ratingBarIndicator;

    /**
     * NEW_TASK lets callers that are not activities launch this screen. REORDER_TO_FRONT reuses a
     * running instance, which then gets the extra through onNewIntent instead of onCreate.
     */
    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, UserRequestDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isRunForCall", isRunForCall);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_request_details_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // If an action bar already exists it is only styled; otherwise the layout toolbar is
        // installed as the action bar first and then styled the same way. In both cases the back
        // arrow is tinted white with SRC_ATOP, which keeps the icon's shape and replaces its
        // colour.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this,android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } else if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this,android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        con = this;
        // Order matters here: init binds the views, and initFields must run before the call check
        // below because it sets isRunForCall and webRtcSessionManager.
        init();
        initFields();
        initDefaultActionBar();

        // When opened for a call with a session already active, the call screen is brought up and
        // this one closes. The request branch below requires isRunForCall to be false, so it does
        // not run in that case.
        if (isRunForCall && webRtcSessionManager.getCurrentSession() != null) {
            CallActivity.start(this, true);
            finish();
        }

        if (request != null && !isRunForCall) {
            ride_id = request.get("id");
            driver_id = request.get("driver_id");
            // Call opponents are loaded only when a driver is assigned and VoIP is enabled in
            // Configs; startCall later reads them back from dbManager.
            if (request != null && request.get("driver_id") != null && !request.get("driver_id").equals("") && Configs.isVoipEnable) {
                startLoadUsers();
            }
            checker = new PermissionsChecker(getApplicationContext());
            //rideDetail for driver
            getRideDetailOfDriver();

            ratingBar = (RatingBar) findViewById(R.id.ratingBar);
            // Layer 2 of a RatingBar progress drawable holds the filled stars, so only the
            // selected stars take the fixed colour and the empty ones keep their default look.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.parseColor("#F89406"), PorterDuff.Mode.SRC_ATOP);

            ratingBarIndicator = (RatingBar) findViewById(R.id.ratingBarIndicator);
            LayerDrawable indicatorStars = (LayerDrawable) ratingBarIndicator.getProgressDrawable();
            indicatorStars.getDrawable(2).setColorFilter(Color.parseColor("#F89406"), PorterDuff.Mode.SRC_ATOP);
            imgPackageInfor=(ImageView)findViewById(R.id.imgPackageInfor);

            ((TextView) findViewById(R.id.ride_cost)).setText("Cost per additional km : " + request.get("cost").trim());

            ((TextView) findViewById(R.id.ride_cost_first)).setText("Cost for 1st km Block: " + request.get("cost1km").trim());

            nameTv.setText("Driver name : " + request.get("driver_name").trim());

            // The phone number is shown only when the 'Tel display after booking' setting is y, in
            // any case. Under that setting an accepted request (accept 1) shows it, while other
            // states also need 'Driver Tel number display' to be y; every other combination shows
            // Not Permitted.
            if (Configs.getAppSettingByName("Tel display after booking") != null && !Configs.getAppSettingByName("Tel display after booking").getValue().equals("") && Configs.getAppSettingByName("Tel display after booking").getValue().equalsIgnoreCase("y")) {
                if (request.get("accept").equals("1")) {
                    numberTv.setText(request.get("driver_phone").trim());
                } else {
                    if (Configs.getAppSettingByName("Driver Tel number display") != null && !Configs.getAppSettingByName("Driver Tel number display").getValue().equals("") && Configs.getAppSettingByName("Driver Tel number display").getValue().equalsIgnoreCase("y")) {
                        numberTv.setText(request.get("driver_phone").trim());
                    } else {
                        numberTv.setText("Not Permitted");
                    }
                }
            } else {
                numberTv.setText("Not Permitted");
            }




            pickupTv.setText("Pickup Location : " + request.get("location").trim());
            dropTv.setText("Drop Location : " + request.get("drop_location_text").trim());

            // A missing or empty distance falls back to 0, and the value is printed with two
            // decimals, so "7.5" is shown as 7.50 km.
            Double estmatDist = Double.valueOf(0);
            if (request.get("distance") != null && !request.get("distance").equals("")) {
                estmatDist = Double.parseDouble(request.get("distance"));
            }
            ((TextView) findViewById(R.id.estimateDistance)).setText("Estimated Distance (1 way): " + String.format("%.2f", estmatDist) + " km.");


            // Price gets the same default and two-decimal format; for example "250" is shown as
            // 250.00.
            Double priceDou = Double.valueOf(0);
            if (request.get("price") != null && !request.get("price").equals("")) {
                priceDou = Double.parseDouble(request.get("price"));
            }
            ((TextView) findViewById(R.id.estimateCost)).setText("Estimated Cost (1 way) : " + String.format("%.2f", priceDou));
            ((TextView) findViewById(R.id.selectedPackage)).setText("Selected Package : " + request.get("package_name"));


            // The accept code chooses the extra sections. 0 or 1 allows cancelling, 2 loads the
            // review state, 3 shows the stored cancel reason, and only 1 reveals the driver and
            // car images.
            if (request.get("accept").equals("0") || request.get("accept").equals("1")) {
                findViewById(R.id.cancel_ride_layout).setVisibility(View.VISIBLE);
            }
            if (request.get("accept").equals("2")) {
                getReview();
            }

            if (request.get("accept").equals("3")) {
                findViewById(R.id.cancelRideReason).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.cancelRideReason)).setText("Cancel Reason :" + request.get("cancelreason"));
            }
            if (request.get("accept").equals("1")) {
                ((CardView) findViewById(R.id.imagesCardView)).setVisibility(View.VISIBLE);
                String driveProfilePath = request.get("profile_image");
                String driverCompany = request.get("company_image");
                String carImage1 = request.get("car_image_1");
                String carimage2 = request.get("car_image_2");


                // Each image path is appended to its server base URL. A missing or empty path, or
                // a failed load, shows the app logo instead.
                if (driveProfilePath != null && !driveProfilePath.equals("")) {
                    Picasso.with(this).load(WebServices.user_images + driveProfilePath).error(R.drawable.logo_new).into(imgDriverProfile);
                } else {
                    imgDriverProfile.setImageResource(R.drawable.logo_new);
                }


                if (driverCompany != null && !driverCompany.equals("")) {
                    Picasso.with(this).load(WebServices.user_images + driverCompany).error(R.drawable.logo_new).into(imgDriverCompanyProfile);
                } else {
                    imgDriverCompanyProfile.setImageResource(R.drawable.logo_new);
                }

                if (carImage1 != null && !carImage1.equals("")) {
                    Picasso.with(this).load(WebServices.car_images + carImage1).error(R.drawable.logo_new).into(imgDriverCarImage1);
                } else {
                    imgDriverCarImage1.setImageResource(R.drawable.logo_new);
                }

                if (carimage2 != null && !carimage2.equals("")) {
                    Picasso.with(this).load(WebServices.car_images + carimage2).error(R.drawable.logo_new).into(imgDriverCarImage2);
                } else {
                    imgDriverCarImage2.setImageResource(R.drawable.logo_new);
                }


            } else {
                ((CardView) findViewById(R.id.imagesCardView)).setVisibility(View.GONE);
            }

            // The literal text "null" is treated like an empty value, and both show 0 stars;
            // anything else is parsed as a float, such as "4.5".
            if(request.get("driver_avg_rate")!=null && !request.get("driver_avg_rate").equals("") && !request.get("driver_avg_rate").equals("null")){
                ratingBarIndicator.setRating(Float.parseFloat(request.get("driver_avg_rate")));
            }else {
                ratingBarIndicator.setRating(0);

            }

            // Stores the user's choice as text for submit_review: three stars becomes "3.0", and
            // clearing the bar gives "0.0", which submit_review rejects.
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    ratingValue = String.valueOf(rating);
                }
            });


            // The info icon appears only when the request has a package id. The click handler
            // repeats the check and shows an alert instead when the id is empty.
            if(request.get("package_id")!=null && !request.get("package_id").equals("")){
                imgPackageInfor.setVisibility(View.VISIBLE);
            }else {
                imgPackageInfor.setVisibility(View.GONE);
            }

            imgPackageInfor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if(request.get("package_id")!=null && !request.get("package_id").equals("")){
                            getPackageDetailByPackageId(request.get("package_id"));
                        }else {
                            Configs.showAlertDialog(UserRequestDetailsActivity.this,"Package Info","Package Not Selected");
                        }
                }
            });


            // Builds a favourite from the pickup point, joining latitude and longitude as
            // "lat,lng" (for example "12.9,77.6"), and asks for a title before saving.
            txtPickToFavoriteLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoriteLocationModel favoriteLocationModel=new FavoriteLocationModel();
                    favoriteLocationModel.setUser_id(Integer.valueOf(UserInfo.getId()));
                    favoriteLocationModel.setGps(request.get("latitude") +","+ request.get("longitude"));
                    favoriteLocationModel.setGps_text(request.get("location").trim());
                    askForAddTitileToFavorite(favoriteLocationModel);
                }
            });

            // The drop point is stored from droplocation exactly as given, unlike the pickup,
            // which is assembled from two keys.
            txtDropFavoriteLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FavoriteLocationModel favoriteLocationModel=new FavoriteLocationModel();
                    favoriteLocationModel.setUser_id(Integer.valueOf(UserInfo.getId()));
                    favoriteLocationModel.setGps(request.get("droplocation"));
                    favoriteLocationModel.setGps_text(request.get("drop_location_text").trim());
                    askForAddTitileToFavorite(favoriteLocationModel);
                }
            });


        }
    }

    /**
     * Asks the server for package details and shows a dialog for only the first entry of the
     * returned data array. An empty array, a false status or a null result show nothing, and
     * parsing errors are only logged.
     */
    public void getPackageDetailByPackageId(String package_id){
        Ion.with(this)
                .load(WebServices.list_packages)
                .setBodyParameter("package_id", package_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(result!=null) {

                            Log.v("package", result.toString());
                            boolean status=result.get("status").getAsBoolean();
                            if (status) {
                                try {
                                    JsonArray array=result.get("data").getAsJsonArray();
                                    for(int i=0;i<array.size();i++){

                                        PackageModel packageModel=new PackageModel(array.get(i).getAsJsonObject().toString());
                                        showPackageInfo(packageModel);
                                        break;

                                    }
                                }catch (Exception error){
                                    error.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reuses the package list item layout as a read-only dialog with the book button hidden.
     * fromHtml renders the superscript in "1st" and the red warning that the estimate may differ.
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

        txtPackageName.setText("Package Name : "+packageModel.getPackage_name());
        txtPrice.setText(Configs.fromHtml("Price for 1<sup>st</sup> km block : " + packageModel.getPrice()));
        txtAddiKmPrice.setText("Price per additional km : " + packageModel.getAdditional_km_price());
        txtAddMinPrice.setText("Price per additional minute : " + packageModel.getAdditional_minute_price());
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
     * Marks the ride as completed on the track button and asks the server for this ride's review.
     * setClickable(false) holds because init attached the click listener earlier; setting a
     * listener afterwards would make the button clickable again.
     */
    public void getReview() {

        trackBtn.setText("Ride Completed");
        trackBtn.setClickable(false);
        Ion.with(this)
                .load(WebServices.get_ride_review)
                .setBodyParameter("taxi_ride_id", ride_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.v("result", result.toString());

                            // success 0 means no review exists yet, so the rating form is shown;
                            // otherwise the first result entry decides. A written customer review
                            // shows the detail card with that text. With no text, an empty or
                            // "0.0" average rate still counts as unreviewed and shows the form,
                            // while any other rate shows the detail card.
                            int success = result.get("success").getAsInt();
                            if (success == 0) {
                                ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(View.VISIBLE);
                            } else {
                                JsonObject object = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                                if (!object.get("customer_review").getAsString().equals("")) {
                                    ((CardView) findViewById(R.id.review_layout_detail)).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.my_review)).setText(object.get("customer_review").getAsString());
                                } else {
                                    if (object.get("customer_avg_rate").getAsString().equals("") || object.get("customer_avg_rate").getAsString().equals("0.0")) {
                                        ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(View.VISIBLE);
                                    } else {
                                        ((CardView) findViewById(R.id.review_layout_detail)).setVisibility(View.VISIBLE);
                                    }
                                }
                                if (!object.get("driver_review").getAsString().equals("")) {
                                }


                            }
                        }


                    }
                });
    }

    private void init() {
        nameTv = (TextView) findViewById(R.id.userRequestDetailsName);
        numberTv = (TextView) findViewById(R.id.userRequestDetailsNumber);
        pickupTv = (TextView) findViewById(R.id.userRequestDetailsPickupLocation);
        txtPickToFavoriteLocation=(TextView)findViewById(R.id.txtPickToFavoriteLocation);
        dropTv = (TextView) findViewById(R.id.userRequestDetailsDropLocation);
        txtDropFavoriteLocation=(TextView)findViewById(R.id.txtDropFavoriteLocation);
        trackBtn = (Button) findViewById(R.id.driverTrackBtn);

        imgDriverProfile = (ImageView) findViewById(R.id.imgDriverProfile);
        imgDriverCompanyProfile = (ImageView) findViewById(R.id.imgDriverCompanyProfile);
        imgDriverCarImage1 = (ImageView) findViewById(R.id.imgDriverCarImage1);
        imgDriverCarImage2 = (ImageView) findViewById(R.id.imgDriverCarImage2);

        trackBtn.setOnClickListener(this);


    }


    /**
     * Empty until the rating bar reports a change; submit_review uses this to tell an untouched
     * bar from a zero rating.
     */
    String ratingValue = "";

    /**
     * At least one star is required: empty and "0.0" are refused with a toast before any request
     * is sent. Otherwise the review text, customer, driver, ride and rating are posted with
     * category customer.
     */
    @OnClick(R.id.submit_review)
    public void submit_review() {
        if (ratingValue.equals("")) {
            Toast.makeText(UserRequestDetailsActivity.this, "Please give rating.", Toast.LENGTH_SHORT).show();
        } else if (ratingValue.equals("0.0")) {
            Toast.makeText(UserRequestDetailsActivity.this, "Minimum one star require for rating.", Toast.LENGTH_SHORT).show();
        } else {
            Ion.with(this)
                    .load(WebServices.ride_review)
                    .setBodyParameter("customer_id", UserInfo.getId())
                    .setBodyParameter("customer_review", ((EditText) findViewById(R.id.review)).getText().toString())
                    .setBodyParameter("driver_id", driver_id)
                    .setBodyParameter("taxi_ride_id", ride_id)
                    .setBodyParameter("customer_rate", ratingValue)
                    .setBodyParameter("category", "customer")
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (result != null) {

                                int success = result.get("success").getAsInt();
                                // On success the form is hidden and getReview runs again, so the
                                // saved review appears in the detail card. Any other success value
                                // leaves the form in place with no message, and a null result asks
                                // the user to try again.
                                if (success == 1) {
                                    ((LinearLayout) findViewById(R.id.review_layout)).setVisibility(View.GONE);
                                    Toast.makeText(UserRequestDetailsActivity.this, "Review saved successfully and display shortly.", Toast.LENGTH_SHORT).show();
                                    getReview();
                                }


                            } else {
                                Toast.makeText(UserRequestDetailsActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
        }

    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {

            // Tracking is allowed only for accepted requests (accept 1), and the driver's email is
            // passed as the driver_email extra. Any other state shows a toast through con.
            case R.id.driverTrackBtn:
                if (request.get("accept").equals("1")){
                    i = new Intent(this, DriverTrackActivity.class);
                    i.putExtra("driver_email", request.get("driver_email"));
                    startActivity(i);
                }else {
                    Util.showToast(con,"Only accepted requests are allowed to track driver location.");
                }

                break;

        }

    }

    /**
     * Reason picked in the cancel dialog; reset to the first reason each time the dialog is built.
     */
    String selectedItem = "";

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    @OnClick(R.id.cancel_action)
    public void cancel_ride() {
        // A new dialog is built on every click, so the chosen reason starts at the first entry
        // each time.
        onCreateDialogSingleChoice().show();
    }

    /*
   Builds the dialog for choosing a cancel reason and cancelling the ride.
	 */
    public Dialog onCreateDialogSingleChoice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // Preset to index 0 to match the preselected choice, so submitting without touching the
        // list still sends a reason.
        selectedItem = Configs.cancel_reason[0];
        builder.setTitle("Reason For Cancel")

                .setSingleChoiceItems(Configs.cancel_reason, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index into Configs.cancel_reason.
                        selectedItem = Configs.cancel_reason[which].toString();
                    }
                })
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The ride is cancelled by posting accept 3 with cancel_status 1 and the
                        // chosen reason. The progress dialog is dismissed in the callback whatever
                        // the result. On success 1 the screen returns RESULT_OK and closes;
                        // otherwise it stays open.
                        dialog.dismiss();
                        AppDialog.getInstance().showDialog(UserRequestDetailsActivity.this);
                        Ion.with(UserRequestDetailsActivity.this).load(WebServices.requested_user_dataSendUrl).setBodyParameter("id", ride_id)
                                .setBodyParameter("driver_id", driver_id)
                                .setBodyParameter("cancel_status", "1")
                                .setBodyParameter("accept", "3")
                                .setBodyParameter("cancelreason", selectedItem)
                                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                AppDialog.getInstance().dismissDialog();
                                if (result != null) {
                                    if (result.get("success").getAsInt() == 1) {
                                        Toast.makeText(UserRequestDetailsActivity.this, "Ride cancel successfully", Toast.LENGTH_SHORT).show();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }


    /**
     * Fetches the driver's ride statistics for this passenger, sending sender_id as customer_id.
     * From the first data entry it writes five coloured lines: total requests, requests by this
     * passenger, completed, pending and cancelled. A false status or a null result leaves those
     * views untouched.
     */
    public void getRideDetailOfDriver(){
        Ion.with(getApplicationContext()).load(WebServices.ride_counter)
                .setBodyParameter("customer_id", request.get("sender_id"))
                .setBodyParameter("driver_id", request.get("driver_id"))
                .setBodyParameter("total_ride", "driver")
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if(result!=null){
                    boolean status=result.get("status").getAsBoolean();
                    if(status){
                        JsonObject object=result.get("data").getAsJsonArray().get(0).getAsJsonObject();
                        if(object!=null){
                            RideCounter rideCounter=new RideCounter(object);
                            ((TextView)findViewById(R.id.txttotalRide)).setText(Configs.fromHtml("<font color='#34495E'>"+rideCounter.getTotal_ride()+" Requests in total for Driver</font>"));
                            ((TextView)findViewById(R.id.txtRideWithPassenger)).setText(Configs.fromHtml("<font color='#D35400'>"+rideCounter.getTotal_ride_pass_dri()+" Requests to Driver by You</font>"));
                            ((TextView)findViewById(R.id.txtTotalCompletedRide)).setText(Configs.fromHtml("<font color='#1E824C'>"+rideCounter.getComplete_ride()+" Completed Requests by Driver with You</font>"));
                            ((TextView)findViewById(R.id.txtPendingRide)).setText(Configs.fromHtml("<font color='#6C7A89'>"+rideCounter.getPending_ride()+" Requests from You Pending with Driver</font>"));
                            ((TextView)findViewById(R.id.txtCancelRide)).setText(Configs.fromHtml("<font color='#96281B'>"+rideCounter.getCancelled_ride()+" Requests from You Cancelled by Driver</font>"));
                        }


                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the audio and video call actions to the toolbar.
        getMenuInflater().inflate(R.menu.call_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and both call actions share one branch. A video call needs every
        // permission in Consts.PERMISSIONS, an audio call only RECORD_AUDIO. If any is missing,
        // the permission screen opens and is told to check audio only for audio calls; otherwise
        // the call starts only when the chat session is logged in.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.call_action_audio:
            case R.id.call_action_video:
                boolean isVideoCall = id == R.id.call_action_video;
                if (checker.lacksPermissions(isVideoCall ? Consts.PERMISSIONS : new String[]{Manifest.permission.RECORD_AUDIO})) {
                    startPermissionsActivity(!isVideoCall);
                } else if (isLoggedInChat()) {
                    startCall(isVideoCall);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached when start() brings an existing instance to the front. The new isRunForCall value is
     * stored and the call screen opens if a session is active, but unlike onCreate this screen
     * stays open.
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

    @SuppressWarnings("deprecation")
    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }

    /**
     * Reads the call flag and takes the QuickBlox user and the singleton managers that the call
     * check in onCreate and startCall depend on.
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
     * Without a chat login, this shows an error toast, restarts the call service with the stored
     * user and returns false so the caller does not start a call; the user has to tap again.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toaster.shortToast(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    private void tryReLoginToChat() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(this, qbUser);
        }
    }

    private void showSettings() {
    }

    /**
     * Creates a session with the opponent ids CollectionsUtils selects from the users saved by
     * startLoadUsers, and makes it the current session. It then posts the push notification and
     * opens the call screen with false, unlike the true used when an existing session is resumed.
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

    /**
     * Picks the plural title when more than one user is selected, otherwise the singular one, and
     * fills in the count; for example 3 gives the plural form with 3.
     */
    private void initActionBarWithSelectedUsers(int countSelectedUsers) {
        setActionBarTitle(String.format(getString(countSelectedUsers > 1
                ? R.string.tile_many_users_selected
                : R.string.title_one_user_selected), countSelectedUsers));
    }

    /**
     * Posts the driver id to the video push endpoint; the response is ignored.
     */
    public void setPassengerNotification() {
        Ion.with(getApplicationContext()).load(WebServices.send_push_video)
                .setBodyParameter("user_id", request.get("driver_id"))
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject object) {

            }
        });
    }

    /**
     * Order: the push subscription is dropped first, then the call service logs out, then local
     * data and the remote QuickBlox user are removed.
     */
    @SuppressWarnings("unchecked")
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
     * Local user data is cleared at once; deleting the QuickBlox user runs asynchronously and its
     * outcome is only logged.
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
     * Loads the QuickBlox users tagged with the driver's room name, "ID" followed by the driver id
     * (driver 42 gives "ID42"), and stores them for startCall. The progress dialog is hidden on
     * both outcomes, and on error a snackbar offers a retry that calls this method again.
     */
    private void startLoadUsers() {
        String currentRoomName = "ID" + request.get("driver_id");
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
                showErrorSnackbar(R.string.loading_users_error, responseException,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startLoadUsers();
                            }
                        });
            }
        });
    }


    /**
     * Asks the passenger for a title in a plain text field. Add stores the trimmed text, which may
     * be empty, as the description and saves the location; Cancel only closes the dialog.
     */
    void askForAddTitileToFavorite(FavoriteLocationModel favoriteLocationModel){


// Set up the input
        final EditText taskEditText = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add a Favourite Location")
                .setMessage(getResources().getString(R.string.add_fav_location_msg))
                .setView(taskEditText)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String taskEditTextStr=taskEditText.getText().toString().trim();
                        favoriteLocationModel.setDescription(taskEditTextStr);
                        addToFavoriteLocation(favoriteLocationModel);


                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    /**
     * Posts the favourite with status 1 while a progress dialog is shown. The callback only
     * dismisses the dialog, so success and failure look the same to the user.
     */
    public void addToFavoriteLocation(FavoriteLocationModel favoriteLocationModel) {

        AppDialog.getInstance().showDialog(this,false);
        Ion.with(this).load(WebServices.add_to_favorite_location)
                .setBodyParameter("user_id",String.valueOf(favoriteLocationModel.getUser_id()))
                .setBodyParameter("description",favoriteLocationModel.getDescription())
                .setBodyParameter("gps", favoriteLocationModel.getGps())
                .setBodyParameter("gps_text",favoriteLocationModel.getGps_text())
                .setBodyParameter("status","1")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        AppDialog.getInstance().dismissDialog();

                    }
                });

    }



}
