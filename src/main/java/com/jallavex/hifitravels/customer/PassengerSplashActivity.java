/*
 * Runs the passenger home screen. It has a drawer, six shortcut buttons whose icons come from the
 * server, a ride-code panel, and a chain that alerts one nearby driver at a time. The alert path
 * starts in onClick with the drop-location prompt, passes through onActivityResult or Skip to
 * quickBookDialog for the vehicle filter, and then to GetLocations, which fills the shared drivers
 * queue. From there, performTask, confirmRide or getTarriff price the trip, and
 * finallyConfirmRequest posts the request and opens a countdown dialog. When the countdown ends,
 * GetMyTaxiRequest reads the request's accept code and then opens UserRequestActivity, cancels
 * through CancelRequestIfNotAccept, or calls performTask for the next driver at the head of the
 * queue. State that crosses these steps lives in fields: drivers, car_model_filter,
 * request_idMain, the estimate values, dropLocation and pickAddress.
 */
package com.jallavex.hifitravels.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.quickblox.core.helper.Utils;
import com.quickblox.sample.core.utils.SharedPrefsHelper;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.Driver;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.UploadDocsActivity;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.JSONParser;
import com.jallavex.hifitravels.util.UserInfo;
import com.jallavex.hifitravels.util.Util;
import com.jallavex.hifitravels.videocalling.services.CallService;
import com.jallavex.hifitravels.videocalling.utils.UsersUtils;
import com.jallavex.hifitravels.view.RoundedTransformation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick serves the six shortcut buttons, the ride-code button and the panel's close icon,
 * dispatching on view id. onNavigationItemSelected serves the drawer. The inner AsyncTask classes
 * do their network work in doInBackground and touch views and the driver chain only in
 * onPostExecute, on the main thread.
 */
public class PassengerSplashActivity extends BaseActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    public static boolean is_updated_avatar = false;
    TextView txtBookNow, txtSendAlertDriver, txtRecentRides, txtProfile, txtBookLater, txtPackages;
    ImageView imgBookNow, imgSendAlertDriver, imgRecentRides, imgProfile, imgBookLater, imgPackages, navigation_image_view;
    SharedPreferences sh;
    Button startTaxiMeterApp;
    /**
     * Queue of candidate drivers for the alert chain, with index 0 always the one performTask
     * offers. GetLocations replaces the whole list, finallyConfirmRequest removes the head after a
     * successful send, and the countdown dialog's Cancel button clears it so the chain stops.
     */
    ArrayList<Driver> drivers;
    /**
     * Vehicle model id, as a string, picked in quickBookDialog. GetLocations keeps only drivers
     * whose vehicle_id equals it, and performTask checks the head driver against it again; null
     * means no filter.
     */
    public String car_model_filter;
    /**
     * distanceinMeter comes from the drop-location picker and keeps its last value: 0 until a pick
     * is made, and still used when Skip is chosen later. estimateCost and totaldistanceCal (in km)
     * are rebuilt by confirmRide or getTarriff for each request, then sent to the server and shown
     * in the countdown dialog.
     */
    double distanceinMeter, estimateCost, totaldistanceCal;
    /**
     * The countdown dialog on screen. The timer, the broadcast receiver and the dialog's own
     * button all dismiss it through this field.
     */
    AlertDialog alert;
    /**
     * Seconds left on the countdown. It is set in dialogShowForSentAlert and decremented once per
     * tick. The receiver forces it to 0 so the next tick ends the wait early.
     */
    int counter = 0;
    /**
     * Timer driving the countdown. It is cancelled at zero, on the dialog's Cancel, on a status-1
     * broadcast and in onDestroy.
     */
    Timer timerTask;
    /**
     * Icon entries from GetButtonsImagesTask, each already holding its full image URL.
     * loadImagesOfButtons reads them.
     */
    ArrayList<ButtonsImages> BUTTONSIMAGES = new ArrayList<>();
    /**
     * Working copy of distanceinMeter. The estimate divides it down to km and then subtracts the
     * first block from it.
     */
    double distanceCal;
    Handler mHandler = new Handler();
    TextView txtBottomPassengerFooter;
    ImageView imgImageLogo;
    /**
     * dropLocation holds the picker's "lat,lng" string and dropLocationText its readable form. An
     * empty dropLocation turns off DT matching in GetLocations.
     */
    String dropLocation = "", dropLocationText = "";
    /**
     * Shared by GetActiveRide and CancelRequestIfNotAccept; GetLocations makes its own parser.
     */
    JSONParser jparser = new JSONParser();
    LinearLayout linBottomRideCode;
    TextView txtRideCodeMessage;
    Spinner spnRideCode;
    EditText edtRideCode;
    /**
     * Active rides of the passenger. GetActiveRide assigns a new list on a true status, and
     * onClick reads its size to decide whether the spinner choice counts.
     */
    ArrayList<RideDataModel> activeRideList = new ArrayList<>();
    ImageView imgCloseDialog;
    private static final int INTERVAL = 60000;
    /**
     * Request code that ties the map picker's result to onActivityResult.
     */
    public final int GET_DROP_LOCATION = 142;
    /**
     * Length in km of the first priced block for the current estimate: 1 for model prices, the
     * tariff's value otherwise, and 0 before either is known.
     */
    int fstDistanceBlock = 0;
    /**
     * Server id of the last sent request, or 0 when the send failed. GetMyTaxiRequest polls it and
     * CancelRequestIfNotAccept cancels it.
     */
    int request_idMain;
    /**
     * Source of the current latitude and longitude for the pickup address, the driver search and
     * the request body.
     */
    GPSTracker tracker;
    /**
     * Pickup address text. startLocation sets it from the device Geocoder and getTextLocation sets
     * it from the web geocoder; whichever callback runs last decides the value sent with a
     * request.
     */
    String pickAddress;

    /**
     * Order matters here. The tracker must exist before intializeView, because intializeView calls
     * startLocation with the tracker's position. The views must be bound before serListenerToView
     * attaches listeners. getvehiclemodels fills the shared model list that quickBookDialog and
     * confirmRide read later.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // A call user stored from an earlier login starts the call service before the screen is
        // built.
        if (sharedPrefsHelper.hasQbUser()) {
            Log.d("Boot", "App have logined user");
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            CallService.start(this, qbUser);
        }
        tracker = new GPSTracker(PassengerSplashActivity.this);
        setContentView(R.layout.passenger_splash);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupDraweLayout(toolbar);
        // Private preferences holding the saved login; the drawer's logout clears its keys.
        sh = getSharedPreferences("CRUZER_PREF", Context.MODE_PRIVATE);
        drivers = new ArrayList<>();
        intializeView();
        serListenerToView();

        // A pending notification opens a screen once: "1" opens UserRequestActivity, "msg" opens
        // MessageActivity, and any other non-empty value opens nothing.
        if (Configs.status_notification != null && !Configs.status_notification.equals("")) {
            if (Configs.status_notification.equals("1")) {
                startActivity(new Intent(PassengerSplashActivity.this, UserRequestActivity.class));
            } else if (Configs.status_notification.equals("msg")) {

                startActivity(new Intent(PassengerSplashActivity.this, MessageActivity.class));
            }
            // Cleared so a later onCreate does not open the same screen again.
            Configs.status_notification = "";
        }
        getvehiclemodels();

        if (Configs.isVoipEnable) {
            //sign on QuickBlox
            signinQuickblox();
        }
    }

    /**
     * Wires the drawer toggle to the toolbar and fills the drawer header. Example: corporate "1",
     * empty or null gives the name followed by " (CORPORATE)", while any other corporate value
     * gives the name alone.
     */
    private void setupDraweLayout(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The first header view holds the name, email and avatar views.
        View view = navigationView.getHeaderView(0);

        ((TextView) view.findViewById(R.id.username)).setText(UserInfo.getName() +
                (UserInfo.getCorporate() != null && !UserInfo.getCorporate().equals("") && !UserInfo.getCorporate().equals("1") ? "" : " (CORPORATE)"));

        ((TextView) view.findViewById(R.id.useremail)).setText(UserInfo.getEmail());

        // The avatar loads only for a non-empty image path, from BASE_URL plus that path, through
        // RoundedTransformation; otherwise the header keeps its layout image.
        if (UserInfo.getUser_image() != null && !UserInfo.getUser_image().equals("")) {
            navigation_image_view = (ImageView) view.findViewById(R.id.ivProfile);
            Picasso.with(PassengerSplashActivity.this).load(WebServices.BASE_URL + UserInfo.getUser_image()).transform(new RoundedTransformation()).into(navigation_image_view);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * Every listener is this activity, so onClick dispatches on view id. It must run after
     * intializeView, which binds these fields; before that they are null.
     */
    private void serListenerToView() {
        imgBookNow.setOnClickListener(this);
        imgSendAlertDriver.setOnClickListener(this);
        imgRecentRides.setOnClickListener(this);
        imgProfile.setOnClickListener(this);
        imgBookLater.setOnClickListener(this);
        imgPackages.setOnClickListener(this);
        startTaxiMeterApp.setOnClickListener(this);
        imgCloseDialog.setOnClickListener(this);
    }

    /**
     * Binds views, sets the footer from the "Bottom Number" setting and the logo from "Home Logo",
     * then starts the pickup lookup and the icon fetch.
     */
    private void intializeView() {
        txtBookNow = (TextView) findViewById(R.id.txtBookNow);
        txtSendAlertDriver = (TextView) findViewById(R.id.txtSendAlertDriver);
        txtRecentRides = (TextView) findViewById(R.id.txtRecentRides);
        txtProfile = (TextView) findViewById(R.id.txtProfile);
        txtBookLater = (TextView) findViewById(R.id.txtBookLater);
        txtPackages = (TextView) findViewById(R.id.txtPackages);
        imgBookNow = (ImageView) findViewById(R.id.imgBookNow);
        imgSendAlertDriver = (ImageView) findViewById(R.id.imgSendAlertDriver);
        imgRecentRides = (ImageView) findViewById(R.id.imgRecentRides);
        imgProfile = (ImageView) findViewById(R.id.imgProfile);
        imgBookLater = (ImageView) findViewById(R.id.imgBookLater);
        imgPackages = (ImageView) findViewById(R.id.imgPackages);
        startTaxiMeterApp = (Button) findViewById(R.id.startTaxiMeterApp);
        txtBottomPassengerFooter = (TextView) findViewById(R.id.txtBottomPassengerFooter);
        imgImageLogo = (ImageView) findViewById(R.id.imgImageLogo);

        AppSettingItem bottomNumber = Configs.getAppSettingByName("Bottom Number");
        // An absent setting leaves the layout's own footer text.
        if (bottomNumber != null) {
            txtBottomPassengerFooter.setText((bottomNumber.getValue()));
        }
        linBottomRideCode = (LinearLayout) findViewById(R.id.linBottomRideCode);
        txtRideCodeMessage = (TextView) findViewById(R.id.txtRideCodeMessage);
        spnRideCode = (Spinner) findViewById(R.id.spnRideCode);
        edtRideCode = (EditText) findViewById(R.id.edtRideCode);
        imgCloseDialog = (ImageView) findViewById(R.id.imgCloseDialog);
        AppSettingItem homeLogo = Configs.getAppSettingByName("Home Logo");

        // The logo URL is user_images plus the setting value; a failed load falls back to
        // logo_new.
        if (homeLogo != null) {
            Picasso.with(PassengerSplashActivity.this).load(WebServices.user_images + homeLogo.getValue())
                    .error(R.drawable.logo_new).into(imgImageLogo, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                }
            });
        }
        // The finally block starts the icon fetch even when reading the GPS position or starting
        // the lookup throws.
        try {
            startLocation(new LatLng(tracker.getLatitude(), tracker.getLongitude()));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            new GetButtonsImagesTask().execute();
        }

    }

    /**
     * Matches each entry by name to one of six buttons; names outside that set are ignored. A
     * loaded icon hides the button's text label, and a failed load shows the label again, so the
     * text stands in for a missing icon.
     */
    public void loadImagesOfButtons() {
        //book_taxi,book_later, packages, alert_nearby_drivers, recent_rides, profile
        for (int i = 0; i < BUTTONSIMAGES.size(); i++) {
            if (BUTTONSIMAGES.get(i).getName().equals("book_taxi")) {
                Picasso.with(PassengerSplashActivity.this)
                        .load(BUTTONSIMAGES.get(i).getIcon())
                        .into(imgBookNow, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                txtBookNow.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                txtBookNow.setVisibility(View.VISIBLE);
                            }
                        });
            } else if (BUTTONSIMAGES.get(i).getName().equals("alert_nearby_drivers")) {
                Picasso.with(PassengerSplashActivity.this)
                        .load(BUTTONSIMAGES.get(i).getIcon())
                        .into(imgSendAlertDriver, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                txtSendAlertDriver.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                txtSendAlertDriver.setVisibility(View.VISIBLE);
                            }
                        });
            } else if (BUTTONSIMAGES.get(i).getName().equals("recent_rides")) {
                Picasso.with(PassengerSplashActivity.this)
                        .load(BUTTONSIMAGES.get(i).getIcon())
                        .into(imgRecentRides, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                txtRecentRides.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                txtRecentRides.setVisibility(View.VISIBLE);
                            }
                        });
            } else if (BUTTONSIMAGES.get(i).getName().equals("profile")) {
                Picasso.with(PassengerSplashActivity.this).load(BUTTONSIMAGES.get(i).getIcon()).into(imgProfile, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        txtProfile.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        txtProfile.setVisibility(View.VISIBLE);
                    }
                });
            } else if (BUTTONSIMAGES.get(i).getName().equals("book_later")) {
                Picasso.with(PassengerSplashActivity.this).load(BUTTONSIMAGES.get(i).getIcon()).into(imgBookLater, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        txtBookLater.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        txtBookLater.setVisibility(View.VISIBLE);
                    }
                });
            } else if (BUTTONSIMAGES.get(i).getName().equals("packages")) {
                Picasso.with(PassengerSplashActivity.this).load(BUTTONSIMAGES.get(i).getIcon()).into(imgPackages, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        txtPackages.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        txtPackages.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startTaxiMeterApp:
                if (startTaxiMeterApp.getText().toString().trim().equalsIgnoreCase("I need to use a Ride Code")) {
                    // The fetch runs in the background, so the panel shows before the spinner is
                    // filled.
                    new GetActiveRide().execute();
                    startTaxiMeterApp.setText("Submit");
                    linBottomRideCode.setVisibility(View.VISIBLE);

                } else {
                    String val = "";
                    // Spinner position 0 is the "Select Ride Code" placeholder put there by
                    // GetActiveRide, so only a later position counts as a choice; otherwise the
                    // typed code is used.
                    if (activeRideList != null && activeRideList.size() > 0) {
                        if (spnRideCode.getSelectedItemPosition() != 0) {
                            val = spnRideCode.getSelectedItem().toString();
                            new GetRideDetailByRideCodeTask(PassengerSplashActivity.this).execute(val);
                        } else {
                            if (edtRideCode.getText().toString().equals("")) {
                                Toast.makeText(PassengerSplashActivity.this, "Please select Ride Code Or Input ride code", Toast.LENGTH_SHORT).show();
                            } else {
                                // The typed code is trimmed before it is sent.
                                val = edtRideCode.getText().toString().trim();
                                new GetRideDetailByRideCodeTask(PassengerSplashActivity.this).execute(val);
                            }
                        }
                    } else {
                        // With no active rides the spinner is ignored and only the typed code can
                        // be sent.
                        if (edtRideCode.getText().toString().equals("")) {
                            Toast.makeText(PassengerSplashActivity.this, "Please select Ride Code Or Input ride code", Toast.LENGTH_SHORT).show();
                        } else {
                            val = edtRideCode.getText().toString().trim();
                            new GetRideDetailByRideCodeTask(PassengerSplashActivity.this).execute(val);
                        }
                    }
                }
                break;

            case R.id.imgBookNow:
                // Unregistering before leaving stops the receiver from reacting while another
                // screen is in front, and onResume registers it again on return. The catch absorbs
                // the exception thrown when it is not registered, and finally opens the screen
                // either way.
                try {
                    if (mMessageReceiver != null)
                        unregisterReceiver(mMessageReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Intent i = new Intent(PassengerSplashActivity.this, DriverPositionActivityNew.class);
                    startActivity(i);
                }
                break;
            case R.id.imgSendAlertDriver:
                // Booking is allowed only when comm_block is non-null, non-empty and not "1";
                // otherwise the blocked-payment alert is shown.
                if (UserInfo.getComm_block() != null && !UserInfo.getComm_block().equals("") && !UserInfo.getComm_block().equals("1")) {
                    AlertDialog.Builder dropLocationDialog = new AlertDialog.Builder(PassengerSplashActivity.this);
                    dropLocationDialog.setTitle("Drop Location");
                    dropLocationDialog.setMessage(getResources().getString(R.string.drop_location_msg));
                    dropLocationDialog.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The picker gets the current position and pickup text; its result
                            // returns through onActivityResult under GET_DROP_LOCATION.
                            Intent intent = new Intent(PassengerSplashActivity.this, MapsActivity.class);
                            intent.putExtra("FLAGE", true);
                            intent.putExtra("user_gps", tracker.getLatitude() + "," + tracker.getLongitude());
                            intent.putExtra("user_gps_text", pickAddress);
                            startActivityForResult(intent, GET_DROP_LOCATION);
                            dialog.dismiss();
                        }
                    });
                    dropLocationDialog.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Skip goes straight to the vehicle filter with isSkip true, which
                            // turns off DT matching in GetLocations. The drop fields keep whatever
                            // an earlier pick left in them.
                            quickBookDialog(true);
                        }
                    });
                    dropLocationDialog.show();
                } else {
                    Configs.commisionBlockedshowAlertDialog(PassengerSplashActivity.this, "Blocked", "You can not place bookings, because there are pending payments to be settled. Pls contact Admin Office.");

                }
                break;
            case R.id.imgRecentRides:
                // Same unregister-then-open pattern as Book Now, so the receiver is silent while
                // the ride list is in front.
                try {
                    if (mMessageReceiver != null)
                        unregisterReceiver(mMessageReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    startActivity(new Intent(PassengerSplashActivity.this, UserRequestActivity.class));
                }
                break;
            case R.id.imgProfile:
                startActivity(new Intent(PassengerSplashActivity.this, CustomerSettings.class));
                break;
            case R.id.imgBookLater:
                startActivity(new Intent(PassengerSplashActivity.this, BookLaterActivity.class));
                break;
            case R.id.imgPackages:
                startActivity(new Intent(PassengerSplashActivity.this, PackagesActivity.class));
                break;
            case R.id.imgCloseDialog:
                // Restores the first toggle state so the next press fetches active rides again.
                startTaxiMeterApp.setText("I need to use a Ride Code");
                linBottomRideCode.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Lists the models from Configs.vehicle_models_arrayList. An empty list, for example before
     * getvehiclemodels has answered, gives a dialog with no items and the chain never starts. The
     * picked index is read back from the same shared list, whose order the copy keeps, and becomes
     * car_model_filter before the driver search starts.
     */
    void quickBookDialog(final boolean isSkip) {

        List<VehicleModel> vehicleModelList = new ArrayList<>();
        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        vehicleModelList.addAll(Configs.vehicle_models_arrayList);

        new MaterialDialog.Builder(this)
                .title("Filter Vehicles By")
                .adapter(new VehicleModelAdapter(PassengerSplashActivity.this, R.layout.vehicle_model_item, vehicleModelList),
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Example: picking the third row sets the filter to the id of the
                                // model at index 2 of the shared list.
                                car_model_filter = String.valueOf(Configs.vehicle_models_arrayList.get(which).getId());
                                new GetLocations(isSkip).execute();
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    void changeCustomCurrencyDialog() {

        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setTitle("Enter Ride code");
        alertDialog.setCancelable(false);

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setHint("Enter ride code");
        alertDialog.setView(input);

        alertDialog.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                input.getText().toString().trim();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * A non-empty argument is an error message and is shown in red in the ride-code panel. Null or
     * empty means success: the panel returns to its first state and ViewRideInfoActivity opens.
     */
    public void setResponseAfter(String responseAfter) {
        if (responseAfter != null && !responseAfter.equals("")) {
            txtRideCodeMessage.setText(responseAfter);
            txtRideCodeMessage.setTextColor(Color.RED);
        } else {
            startTaxiMeterApp.setText("I need to use a Ride Code");
            linBottomRideCode.setVisibility(View.GONE);

            Intent inten = new Intent(PassengerSplashActivity.this, ViewRideInfoActivity.class);
            startActivity(inten);
        }
    }

    /**
     * Each branch opens one screen or logs out. All paths close the drawer and return true, so the
     * tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_fire) {

            Intent i = new Intent(PassengerSplashActivity.this, DriverPositionActivityNew.class);
            startActivity(i);
        } else if (id == R.id.nav_settings) {

            startActivity(new Intent(this, CustomerSettings.class));
        } else if (id == R.id.nav_logout) {
            // Logout clears the saved email, password and type flag; commit writes them
            // synchronously before the next screen starts.
            SharedPreferences.Editor edit = sh.edit();
            edit.putString("loginemail", null);
            edit.putString("loginpass", null);
            edit.putBoolean("type", false);
            edit.commit();
            // The call service logs out and forgets the call user, as the ride screens' logOut does.
            CallService.logout(this);
            // The call user data is removed after the call service logout, so nothing of the
            // session is left for the next login.
            UsersUtils.removeUserData(getApplicationContext());
            Intent i = new Intent(PassengerSplashActivity.this, LoginActivity.class);
            startActivity(i);
            // finish removes this screen, so Back from the login screen does not return here.
            finish();
        } else if (id == R.id.nav_message) {
            startActivity(new Intent(PassengerSplashActivity.this, MessageActivity.class));
        } else if (id == R.id.nav_upload_doc) {
            startActivity(new Intent(PassengerSplashActivity.this, UploadDocsActivity.class));
        } else if (id == R.id.nav_recent_ride) {
            startActivity(new Intent(PassengerSplashActivity.this, UserRequestActivity.class));
        } else if (id == R.id.nav_finance) {
            startActivity(new Intent(PassengerSplashActivity.this, FinanceActivity.class));
        } else if (id == R.id.nav_favorite_location) {
            startActivity(new Intent(PassengerSplashActivity.this, FavoriteLocationActivity.class));

        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Rows for the vehicle filter dialog: a name and an icon per model.
     */
    class VehicleModelAdapter extends ArrayAdapter {
        private int resource;
        private LayoutInflater inflater;
        List<VehicleModel> vehicleModels;
        private Context context;

        public VehicleModelAdapter(Context ctx, int resourceId, List<VehicleModel> vehicleModels) {
            super(ctx, resourceId, vehicleModels);
            resource = resourceId;
            inflater = LayoutInflater.from(ctx);
            this.vehicleModels = vehicleModels;
            context = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for every position; convertView is not reused.
            convertView = inflater.inflate(resource, null);

            VehicleModel vehicleModel = (VehicleModel) getItem(position);

            TextView txtName = (TextView) convertView.findViewById(R.id.txtModelName);
            txtName.setText(vehicleModel.getName());

            try {
                ImageView vehicleIcon = (ImageView) convertView.findViewById(R.id.vehicleModel);
                // A bitmap already held by the model is used directly; otherwise the available
                // icon is loaded from BASE_URL. The fallback indexes
                // Configs.vehicle_models_arrayList by position, which matches this list because
                // quickBookDialog copies it in order.
                if (vehicleModels.get(position).getAvilableBmp() != null) {
                    vehicleIcon.setImageBitmap(vehicleModels.get(position).getAvilableBmp());
                } else {
                    Picasso.with(context).load(WebServices.BASE_URL + Configs.vehicle_models_arrayList.get(position).getAvailable_icon()).into(vehicleIcon);
                }
            } catch (Exception e) {
                // Any failure leaves the row with its name and no icon.
                e.printStackTrace();
            }

            return convertView;
        }
    }

    //<----------------------------------------------------------------------------------------------->

    void performTask() {
        // Offers the head of drivers when there is one and it passes the vehicle filter. An empty
        // list, or a head whose vehicle_id differs from car_model_filter, sends nothing and the
        // chain stops here. The work is posted to the main thread because confirmRide opens
        // dialogs and starts network calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drivers != null && drivers.size() > 0) {
                    if (car_model_filter == null)
                        confirmRide(drivers.get(0));
                    else if (String.valueOf(drivers.get(0).getVehicle_id()).equals(car_model_filter)) {
                        confirmRide(drivers.get(0));
                    }
                }
            }
        });
    }

    /**
     * Resets the estimate fields and finds the driver's vehicle model in the shared list. A model
     * with id 0 or tariff id 0 is priced from its own fields; any other goes to getTarriff, which
     * prices from the server tariff. Both paths end in finallyConfirmRequest, which dismisses the
     * progress dialog opened here.
     */
    public synchronized void confirmRide(Driver driver) {
        AppDialog.getInstance().showDialog(this);
        // The estimate starts from the picker's distance in metres, or 0 when no pick was ever
        // made.
        distanceCal = distanceinMeter;
        fstDistanceBlock = 0;
        totaldistanceCal = 0;
        estimateCost = 0;
        VehicleModel vehicleModel = null;
        for (int i = 0; i < Configs.vehicle_models_arrayList.size(); i++) {
            if (driver.getVehicle_id() == Configs.vehicle_models_arrayList.get(i).getId()) {
                vehicleModel = Configs.vehicle_models_arrayList.get(i);
                break;
            }
        }
        // estimate from the vehicle model's own prices when no tariff is set
        if (vehicleModel.getId() == 0 || vehicleModel.getTariff_id() == 0) {
            try {
                // A value that is not a whole number throws. The catch keeps whatever cost was
                // reached, and the finally still sends the request.
                int firstKmBlockPrice = Integer.valueOf(vehicleModel.getFirst_km_block_price());
                int addKmPrice = Integer.valueOf(vehicleModel.getAdd_km_price());
                int waitMinPrice = Integer.valueOf(vehicleModel.getWait_min_price());

                // Model pricing always treats the first block as 1 km.
                fstDistanceBlock = 1;

                estimateCost = estimateCost + firstKmBlockPrice;
                distanceCal = distanceCal / 1000;
                totaldistanceCal = distanceCal;
                // Example: 3500 m becomes 3.5 km. With a first-km price of 50 and 20 per further
                // km, the remaining 2.5 km add 50, giving an estimate of 100 over 3.5 km. Trips of
                // 1 km or less cost only the first-block price.
                if (distanceCal > 1) {
                    distanceCal = distanceCal - 1;
                    estimateCost = estimateCost + distanceCal * (addKmPrice);
                }
            } catch (Exception e) {
            } finally {
                finallyConfirmRequest(driver);
            }
        } else {
            //calculate from tarrif
            getTarriff(vehicleModel, driver);
        }

    }

    /**
     * Sends the request for the given driver with the pickup, drop, position and estimate, then
     * opens the countdown dialog.
     */
    private void finallyConfirmRequest(Driver driver) {
        Calendar cal = Calendar.getInstance();
        // Local time as day-month-year hour:minute:second without zero padding; Calendar.MONTH is
        // zero-based, hence the +1.
        String timedate = cal.get(Calendar.DAY_OF_MONTH) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);

        Ion.with(PassengerSplashActivity.this)
                .load(WebServices.taxiRequUrl)
                .setBodyParameter("driver_id", driver.getDriver_id())
                .setBodyParameter("driver_email", driver.getEmail())
                .setBodyParameter("driver_name", driver.getName())
                .setBodyParameter("sender_id", UserInfo.getId())
                .setBodyParameter("name", UserInfo.getName())
                .setBodyParameter("phone", UserInfo.getPhonenumber())
                .setBodyParameter("driver_phone", driver.getNumber())
                .setBodyParameter("cost", driver.getCost())
                .setBodyParameter("cost1km", driver.getCost1km())
                .setBodyParameter("vehicle_id", String.valueOf(driver.getVehicle_id()))
                .setBodyParameter("location", pickAddress)
                .setBodyParameter("droplocation", dropLocation)
                .setBodyParameter("drop_location_text", dropLocationText)
                .setBodyParameter("latitude", String.valueOf(tracker.getLatitude()))
                .setBodyParameter("longitude", String.valueOf(tracker.getLongitude()))
                .setBodyParameter("user_gps", tracker.getLatitude() + "," + tracker.getLongitude())
                .setBodyParameter("user_gps_text", pickAddress)
                .setBodyParameter("package_id", String.valueOf(driver.getPackage_id()))
                .setBodyParameter("distance", String.valueOf(totaldistanceCal))
                .setBodyParameter("price", String.valueOf(estimateCost))
                .setBodyParameter("timedate", timedate)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Runs whether or not the send worked: the progress dialog closes and the
                        // countdown dialog opens for drivers.get(0). That is still the driver just
                        // asked, because the head is removed only after this.
                        AppDialog.getInstance().dismissDialog();

                        dialogShowForSentAlert(drivers.get(0));
                        if (result != null) {
                            System.out.print("\nRide request Sent......" + result);
                            // A result without a success field throws inside this callback.
                            if (result.get("success").getAsInt() == 1) {
                                request_idMain = result.get("request_id").getAsInt();
                                //remove this driver from the list so the next one is tried on cancel or reject
                                if (drivers != null && drivers.size() > 0) {
                                    // Dropping the head means the next performTask, after a cancel
                                    // or a decline, offers the following driver.
                                    drivers.remove(0);
                                }
                            } else {
                                // 0 marks a failed send; the countdown still runs and the status
                                // poll then asks about id 0.
                                request_idMain = 0;
                            }
                        } else {
                            request_idMain = 0;
                        }
                    }
                });
    }

    /**
     * Resolves the pickup address on a worker thread because Geocoder lookups block. The result is
     * posted back, so pickAddress changes only on the main thread, and the progress dialog covers
     * the wait.
     */
    public void startLocation(final LatLng latLngPickUp) {
        AppDialog.getInstance().showDialog(this);
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String pickup = getLocationGPS(latLngPickUp);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AppDialog.getInstance().dismissDialog();
                        pickAddress = pickup;
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a form-encoded body: [("request_id", "42"), ("note", null)] gives
     * "request_id=42&note=". A null value becomes empty, and a space is encoded as "+".
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second != null ? pair.second : "", "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Shows the driver's name, plate, rating and photo with the estimate, then counts down once
     * per second. At zero it asks the server for the request's status.
     */
    void dialogShowForSentAlert(Driver driver) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassengerSplashActivity.this);
        alertDialog.setTitle("Driver Alert");
        alertDialog.setMessage("Sent alert to nearest driver");
        alertDialog.setCancelable(false);
        // Setting up custom layout for dialog box
        LayoutInflater factory = LayoutInflater.from(PassengerSplashActivity.this);
        final View view = factory.inflate(R.layout.custom_dialog, null);
        final TextView txtDriverName = (TextView) view.findViewById(R.id.txtDriverName);
        final TextView txtDriverVehicleNumber = (TextView) view.findViewById(R.id.txtDriverVehicleNumber);
        final TextView estimateDistance = (TextView) view.findViewById(R.id.estimateDistance);
        final TextView estimateCostTxt = (TextView) view.findViewById(R.id.estimateCost);
        final TextView CounterForNextProcess = (TextView) view.findViewById(R.id.CounterForNextProcess);
        final ImageView imgDriverImage = (ImageView) view.findViewById(R.id.imgDriverImage);
        final RatingBar ratingBarIndicator = (RatingBar) view.findViewById(R.id.ratingBarIndicator);
        LayerDrawable stars = (LayerDrawable) ratingBarIndicator.getProgressDrawable();
        // Layer 2 of a RatingBar's progress drawable draws the filled stars, so only they get the
        // orange tint.
        stars.getDrawable(2).setColorFilter(Color.parseColor("#F89406"), PorterDuff.Mode.SRC_ATOP);

        //load image
        if (driver.getProfile_image() != null && !driver.getProfile_image().equals("")) {
            // A missing path or a failed load shows logo_new instead.
            Picasso.with(PassengerSplashActivity.this).load(WebServices.user_images + driver.getProfile_image()).error(R.drawable.logo_new).into(imgDriverImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    imgDriverImage.setImageResource(R.drawable.logo_new);
                }
            });
        } else {
            imgDriverImage.setImageResource(R.drawable.logo_new);
        }

        //set values
        estimateCostTxt.setText("Estimated Cost For Ride : " + String.format("%.2f", estimateCost));
        // Both values use two decimals, so cost 137.5 shows as 137.50; the distance is in km, as
        // divided down by the estimate.
        estimateDistance.setText("Estimated Distance : " + String.format("%.2f", totaldistanceCal));
        ratingBarIndicator.setRating(driver.getDriverAverageRating());
        txtDriverName.setText(driver.getName());
        txtDriverVehicleNumber.setText(driver.getVehicle_registration_no());
        // Set custom view inside dialog box
        alertDialog.setView(view);

        // Placeholder so the button exists; its real handler is set after show().
        alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert = alertDialog.create();

        alert.show();

        // The countdown starts from the "Alert Gap Seconds" setting, or 60 when it is empty or
        // absent. A non-numeric value throws here.
        AppSettingItem gapSetting = Configs.getAppSettingByName("Alert Gap Seconds");
        String counStr = gapSetting != null ? gapSetting.getValue() : null;
        if (counStr != null && !counStr.equals("")) {
            counter = Integer.valueOf(counStr);
        } else {
            counter = 60;
        }

        // The first tick comes after one second and then every second. Each tick is posted to the
        // main thread because it updates a view and may start a task. Example: a counter of 60
        // reaches 0 on the 60th tick. If the receiver has set the counter to 0, the next tick
        // makes it -1, which still ends the wait.
        timerTask = new Timer();
        timerTask.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        counter--;
                        CounterForNextProcess.setText(counter + "");
                        if (counter <= 0) {
                            // Cancelling first keeps a later tick from starting a second status
                            // check.
                            timerTask.cancel();
                            checkTaxiRequestStatus();
                            alert.dismiss();
                        }
                    }
                });
            }
        }, 1000, 1000);
        // Set after show(), because getButton returns null until the dialog is shown. Pressing the
        // button stops the countdown, so checkTaxiRequestStatus never runs, and cancels the sent
        // request; with the list emptied, no further driver is tried.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                alert.dismiss();
                timerTask.cancel();
                drivers.clear();
                new CancelRequestIfNotAccept().execute("Cancelled by passenger");
            }
        });
    }

    /**
     * Starts the status poll for request_idMain on the main thread, where AsyncTask.execute is
     * called.
     */
    void checkTaxiRequestStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GetMyTaxiRequest().execute(String.valueOf(request_idMain));
            }
        });
    }

    /**
     * Replaces the shared model list only when a response object arrives; after a failed call the
     * list keeps its previous content. Each array element becomes a VehicleModel built from its
     * JSON text.
     */
    public void getvehiclemodels() {

        Ion.with(PassengerSplashActivity.this)
                .load(WebServices.getTaxiModels)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            Log.v("model", result.toString());
                            Configs.vehicle_models_arrayList.clear();
                            JsonArray array = result.get("result").getAsJsonArray();
                            for (int i = 0; i < array.size(); i++) {
                                array.get(i).getAsJsonObject();
                                VehicleModel vehicleModel = new VehicleModel(array.get(i).getAsJsonObject().toString());
                                Configs.vehicle_models_arrayList.add(vehicleModel);
                            }
                        }
                    }
                });
    }

    /**
     * Listens for the "mybroadCast" action while registered. Status "1" closes the countdown if
     * one is running and opens UserRequestActivity. Status "3" zeroes the counter so the next tick
     * runs the status check at once. Other values are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            System.out.println("Main Activity" + status);
            if (status != null && !status.equals("") && status.equals("1")) {
                if (alert != null && timerTask != null) {
                    alert.dismiss();
                    timerTask.cancel();
                }
                startActivity(new Intent(getApplicationContext(), UserRequestActivity.class));

            } else if (status != null && !status.equals("") && status.equals("3")) {
                counter = 0;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the countdown dies with the screen
        if (timerTask != null) {
            timerTask.cancel();
        }
        // The receiver may already be unregistered by a button in onClick, and unregistering twice
        // throws, hence the catch.
        try {
            if (mMessageReceiver != null)
                unregisterReceiver(mMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mMessageReceiver, new IntentFilter("mybroadCast"));

    }

    private String getCurrentDeviceId() {
        return Utils.generateDeviceId(this);
    }

    //handles the drop location picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the drop-location picker counts; a cancelled picker leaves the
        // old drop values. The distance extra defaults to 0 when missing. The filter dialog then
        // opens with isSkip false, so DT matching can use dropLocation.
        if (requestCode == GET_DROP_LOCATION && resultCode == RESULT_OK) {
            dropLocation = data.getStringExtra("drop_location_latlng");
            dropLocationText = data.getStringExtra("drop_location");
            distanceinMeter = data.getDoubleExtra("distance_meter", 0);
            quickBookDialog(false);
        }
    }

    /**
     * Joins every address line of the first Geocoder match, each followed by a newline; lines A
     * and B give A, newline, B, newline. No match or an IOException returns null. The finally
     * block starts the web lookup in every case, so its answer can later replace this one.
     */
    public String getLocationGPS(LatLng latLng) {
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        String strCompleteAddress = "";
        try {
            List<Address> addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0) {
                if (addresses.size() > 0) {
                    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
                        strCompleteAddress += addresses.get(0).getAddressLine(i) + "\n";
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            // called from a background thread, so the toast is posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PassengerSplashActivity.this, "GPS Location not foun", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
            return null;
        } finally {
            getTextLocation(latLng);
        }
        return strCompleteAddress;
    }

    /**
     * Asks the Google Geocoding web service about the same point. An OK status sets pickAddress to
     * the first result's formatted_address, and any other outcome leaves it unchanged.
     */
    void getTextLocation(final LatLng latLng) {
        String urlStr = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng.latitude + "," + latLng.longitude + "&sensor=true";
        Ion.with(this).load(urlStr)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            boolean isOK = result.get("status").getAsString().equalsIgnoreCase("OK");
                            if (isOK) {
                                JsonArray array = result.get("results").getAsJsonArray();
                                JsonObject zero = array.get(0).getAsJsonObject();
                                pickAddress = zero.get("formatted_address").getAsString();
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the tariff for the driver's model, prices the trip from the first data entry and
     * then sends the request. The model's vehicle and tariff ids are posted as form fields.
     */
    public void getTarriff(VehicleModel vehicleModel, final Driver driver) {

        Ion.with(PassengerSplashActivity.this)
                .load(WebServices.tarriff_list)
                .setBodyParameter("vehical_id", String.valueOf(vehicleModel.getId()))
                .setBodyParameter("tarriff_id", String.valueOf(vehicleModel.getTariff_id()))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // finallyConfirmRequest, which also dismisses the progress dialog opened
                        // in confirmRide, is reached only with a non-null result, a true status
                        // and a non-empty data array. Otherwise the dialog closes on a try-again
                        // message and no request is sent.
                        if (result == null || !result.get("status").getAsBoolean() || result.get("data").getAsJsonArray().size() == 0) {
                            AppDialog.getInstance().dismissDialog();
                            Toast.makeText(PassengerSplashActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                        }
                        if (result != null) {
                            Log.v("model", result.toString());
                            boolean status = result.get("status").getAsBoolean();
                            if (status) {
                                JsonArray array = result.get("data").getAsJsonArray();
                                if (array != null && array.size() > 0) {
                                    TarriffModel tarriffModel = new TarriffModel(array.get(0).getAsJsonObject().toString());
                                    try {
                                        // A field that is not a whole number throws. The catch
                                        // keeps the partial cost, and the finally still sends the
                                        // request.
                                        int firstKmBlockPrice = Integer.valueOf(tarriffModel.getFirst_distance_block_price());
                                        int addKmPrice = Integer.valueOf(tarriffModel.getAdditional_distance_price());
                                        int firstDistanceKm = Integer.valueOf(tarriffModel.getFirst_km_distance_block());
                                        fstDistanceBlock = firstDistanceKm;
                                        estimateCost = estimateCost + firstKmBlockPrice;

                                        distanceCal = distanceCal / 1000;
                                        totaldistanceCal = distanceCal;
                                        // Example: 7500 m with a 5 km first block priced 100 and
                                        // 15 per further km gives 7.5 km, then 100 + 2.5 × 15 =
                                        // 137.5. A trip of 5 km or less costs just the 100.
                                        if (distanceCal > firstDistanceKm) {
                                            distanceCal = distanceCal - firstDistanceKm;
                                            estimateCost = estimateCost + distanceCal * (addKmPrice);
                                        }
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    } finally {
                                        finallyConfirmRequest(driver);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    //<----------------------------------------------------------------------------------------------->
    class GetActiveRide extends AsyncTask<String, String, String> {
        boolean success;
        int error = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... para) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("passenger_id", UserInfo.getId()));
            // A null response makes the next lines throw, and the general catch turns that into
            // error 1.
            JSONObject json = jparser.makeHttpRequest(WebServices.active_rides, "POST", params);
            System.out.print(json);
            try {
                success = json.optBoolean("status");
                if (success) {
                    // A fresh list replaces the old one only on a true status; a false status
                    // keeps the previous rides.
                    activeRideList = new ArrayList<>();
                    JSONArray rides = json.getJSONArray("data");
                    for (int i = 0; i < rides.length(); i++) {
                        JSONObject jobj = rides.getJSONObject(i);
                        RideDataModel rideDataModel = new RideDataModel(jobj.toString());
                        activeRideList.add(rideDataModel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                error = 1;
            } catch (Exception e) {
                error = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With rides found, the panel's message is replaced by a grey prompt, clearing any
            // earlier red error.
            if (activeRideList != null && activeRideList.size() > 0) {
                txtRideCodeMessage.setText("Please enter ride code here to track your taxi meter");
                txtRideCodeMessage.setTextColor(Color.DKGRAY);
            }
            if (activeRideList != null && activeRideList.size() > 0) {
                // Slot 0 is the placeholder that onClick treats as no choice, and ride i goes to
                // slot i + 1. Example: codes R1 and R2 give Select Ride Code, R1, R2.
                String[] aactiveRide = new String[activeRideList.size() + 1];
                aactiveRide[0] = "Select Ride Code";
                for (int i = 0; i < activeRideList.size(); i++) {
                    aactiveRide[i + 1] = activeRideList.get(i).getRide_code();
                }
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(PassengerSplashActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, aactiveRide);
                spnRideCode.setAdapter(arrayAdapter);
            }
            // Errors show a retry toast when a connection exists and the no-internet dialog
            // otherwise.
            if (error == 1) {
                if (Util.isConnectingToInternet(PassengerSplashActivity.this)) {
                    Toast.makeText(PassengerSplashActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                } else {
                    Util.showNoInternetDialog(PassengerSplashActivity.this);
                }
            }
        }
    }

    //cancels the pending request (automatically, unless a reason is given) and moves on to the next driver
    class CancelRequestIfNotAccept extends AsyncTask<String, String, String> {
        String message = "";
        int success = -1;
        int error = 0;

        /**
         * Sends accept code 3 for request_idMain with the given reason, or "Automatically
         * Cancelled" when run without an argument, as the status poll does.
         */
        @Override
        protected String doInBackground(String... st) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("id", String.valueOf(request_idMain)));
            params.add(new Pair<>("customer_id", UserInfo.getId()));
            params.add(new Pair<>("accept", "3"));
            params.add(new Pair<>("cancelreason", st.length > 0 ? st[0] : "Automatically Cancelled"));
            try {
                JSONObject jobj = jparser.makeHttpRequest(WebServices.requested_user_dataSendUrl, "POST", params);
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
            // Moves the chain on, whatever the cancel returned. After the passenger's own Cancel
            // the queue is empty, so nothing more is sent.
            performTask();
        }
    }

    /**
     * Polls the server for the accept code of one request and picks the next step of the alert
     * chain.
     */
    class GetMyTaxiRequest extends AsyncTask<String, String, String> {
        String responseStr;

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            try {
                URL url = new URL(WebServices.BASE_URL + "get_taxi_request.php");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);


                List<Pair<String, String>> params_request = new ArrayList<Pair<String, String>>();
                params_request.add(new Pair<>("request_id", params[0]));

                // writeBytes keeps only the low byte of each char, which is enough because
                // getQuery's output is URL-encoded ASCII.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(getQuery(params_request));
                System.out.println(url + "?" + getQuery(params_request));
                wr.flush();
                wr.close();
                BufferedInputStream in;
                // Status 400 and above is read from the error stream, so the server's body can
                // still be parsed.
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = new BufferedInputStream(connection.getErrorStream());
                } else {
                    in = new BufferedInputStream(connection.getInputStream());

                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Lines are rejoined with carriage returns, which JSON parsing treats as
                    // whitespace.
                    response.append('\r');
                }
                rd.close();
                responseStr = response.toString();

                Log.d("Vehicle data::::", responseStr);
                System.out.println("Vehicle data::::" + responseStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jobject = new JSONObject(responseStr);
                int success = jobject.optInt("success");
                // Only success 1 leads anywhere. Accept 0 cancels the request and then tries the
                // next driver, 1 opens UserRequestActivity, and 3 tries the next driver at once.
                // Any other code stops the chain.
                if (success == 1) {
                    int accept = jobject.optInt("accept");
                    if (accept == 0) {
                        //Cancel request

                        new CancelRequestIfNotAccept().execute();

                    } else if (accept == 1) {
                        //accept request
                        startActivity(new Intent(PassengerSplashActivity.this, UserRequestActivity.class));
                    } else if (accept == 3) {
                        performTask();
                    }
                }
            } catch (JSONException e) {
                // A body that is not JSON, or none at all when the call failed, also moves on to
                // the next driver.
                e.printStackTrace();
                performTask();
            } catch (Exception e) {
                e.printStackTrace();
                performTask();
            }
        }
    }

    //get data from the server
    class GetLocations extends AsyncTask<String, String, String> {

        String toastText = "Internet Problem";
        String regiresult = "";
        JSONParser jparser = new JSONParser();
        int success = 0, error = 0;
        /**
         * True after Skip in the drop prompt; DT matching is then bypassed for every driver.
         */
        boolean isSkip = false;

        public GetLocations(boolean isSkip) {
            this.isSkip = isSkip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds the ranked driver queue. A driver is kept only if available is 1, online is 1 and
         * the licence date (yyyy/MM/dd) lies after now. With a filter set, its vehicle_id must
         * also equal car_model_filter. Kept drivers go to the normal list or to dtActiveList, and
         * the DT list is placed in front.
         */
        @Override
        protected String doInBackground(String... para) {

            // Search radius from the default preferences key "seek_bar_value", 5 when unset; it is
            // sent to the server with the current position.
            int radius_ = PreferenceManager.getDefaultSharedPreferences(PassengerSplashActivity.this).getInt("seek_bar_value", 5);

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("longitude", tracker.getLongitude() + ""));
            params.add(new Pair<>("latitude", tracker.getLatitude() + ""));
            params.add(new Pair<>("radius", radius_ + ""));
            JSONObject json = jparser.makeHttpRequest(WebServices.getDataUrl, "POST", params);
            System.out.print(json);
            ArrayList<Driver> dtActiveList = new ArrayList<>();
            try {

                success = json.getInt("success");

                if (success == 1) {
                    // The queue is replaced only on success 1. Any other answer leaves the old
                    // queue, and onPostExecute then does nothing.
                    drivers = new ArrayList<>();
                    JSONArray locations = json.getJSONArray("location");

                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject jobj = locations.getJSONObject(i);
                        Driver d = new Driver(jobj.toString());
                        // Distance from the current position, stored on the driver for the sort
                        // below.
                        double distance = Configs.getDistanceTwoPlaces(tracker.getLatitude(), tracker.getLongitude(), Double.parseDouble(jobj.getString("latitude")), Double.parseDouble(jobj.getString("longitude")));
                        d.setDistance(distance);
                        if (d.getAvailable() == 1) {
                            String licence_date = d.getLicence_expiry_date();

                            if (!licence_date.equals("")) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                                String dateText = dateFormat.format(dateFormat.parse(licence_date));
                                Log.v("*********", "*********");
                                Log.v("licence date", dateText);
                                Log.v("today date", dateFormat.format(new Date()));
                                // The licence date parses to midnight, so a licence dated today
                                // already fails this test.
                                if (new Date().before(dateFormat.parse(licence_date)) && d.getOnline() == 1) {
                                    if (car_model_filter != null) {
                                        if (car_model_filter.equals(jobj.getString("vehicle_id"))) {

                                            // With DT_ONLY set, a DT-active driver is kept only
                                            // when matched near the drop location. One seen after
                                            // Skip or without a drop location is dropped, while
                                            // drivers without DT join the normal list.
                                            if (Configs.DT_ONLY == 1) {
                                                //DT only: take DT drivers near the drop location, skip the rest of the DT drivers
                                                if (!isSkip && d.getDt_active() == 1 && dropLocation != null && !dropLocation.equals("")) {
                                                    String[] locationDropArr = dropLocation.split(",");
                                                    String[] locationDriverDtGps = d.getDt_gps().split(",");
                                                    JSONArray dataofLimit;
                                                    if (d.getDt_date_time() != null && !d.getDt_date_time().equals("")) {
                                                        dataofLimit = new JSONArray(d.getDt_date_time());
                                                    } else {
                                                        dataofLimit = new JSONArray();
                                                    }
                                                    // A match needs both positions to split into exactly
                                                    // two parts, and the number of entries in the
                                                    // driver's dt_date_time array must not exceed
                                                    // dt_limit. Example: a limit of 2 admits 0, 1 or 2
                                                    // entries.
                                                    if (locationDropArr.length == 2 && locationDriverDtGps.length == 2 && dataofLimit.length() <= d.getDt_limit()) {
                                                        double lat1 = Double.parseDouble(locationDropArr[0]);
                                                        double lng1 = Double.parseDouble(locationDropArr[1]);
                                                        double lat2 = Double.parseDouble(locationDriverDtGps[0]);
                                                        double lng2 = Double.parseDouble(locationDriverDtGps[1]);
                                                        double meterDistance = Configs.getDistanceTwoPlaces(lat1, lng1, lat2, lng2);
                                                        d.setDistanceForDtOnly(meterDistance);
                                                        // Within DT_RADIUS of the drop point the driver goes
                                                        // to the DT list; farther out, the driver is dropped
                                                        // in this mode.
                                                        if (meterDistance <= Configs.DT_RADIUS) {
                                                            dtActiveList.add(d);
                                                        }
                                                    }
                                                } else if (d.getDt_active() != 1) {//drivers without DT are added to the normal list
                                                    drivers.add(d);
                                                }
                                            } else {
                                                //DT drivers near the drop location go first, all others to the normal list
                                                if (!isSkip && d.getDt_active() == 1 && dropLocation != null && !dropLocation.equals("")) {
                                                    String[] locationDropArr = dropLocation.split(",");
                                                    String[] locationDriverDtGps = d.getDt_gps().split(",");
                                                    JSONArray dataofLimit;
                                                    if (d.getDt_date_time() != null && !d.getDt_date_time().equals("")) {
                                                        dataofLimit = new JSONArray(d.getDt_date_time());
                                                    } else {
                                                        dataofLimit = new JSONArray();
                                                    }
                                                    // Unlike DT_ONLY mode, a DT driver that fails any
                                                    // match test still joins the normal list here.
                                                    if (locationDropArr.length == 2 && locationDriverDtGps.length == 2 && dataofLimit.length() <= d.getDt_limit()) {
                                                        double lat1 = Double.parseDouble(locationDropArr[0]);
                                                        double lng1 = Double.parseDouble(locationDropArr[1]);
                                                        double lat2 = Double.parseDouble(locationDriverDtGps[0]);
                                                        double lng2 = Double.parseDouble(locationDriverDtGps[1]);
                                                        double meterDistance = Configs.getDistanceTwoPlaces(lat1, lng1, lat2, lng2);
                                                        d.setDistanceForDtOnly(meterDistance);
                                                        if (meterDistance <= Configs.DT_RADIUS) {
                                                            dtActiveList.add(d);
                                                        } else {
                                                            drivers.add(d);
                                                        }
                                                    } else {
                                                        drivers.add(d);
                                                    }
                                                } else {
                                                    drivers.add(d);
                                                }
                                            }
                                        }
                                    } else {
                                        //no vehicle filter
                                        if (Configs.DT_ONLY == 1) {

                                            // Same rules as the filtered DT_ONLY branch, applied
                                            // to every vehicle.
                                            if (!isSkip && d.getDt_active() == 1 && dropLocation != null && !dropLocation.equals("")) {
                                                String[] locationDropArr = dropLocation.split(",");
                                                String[] locationDriverDtGps = d.getDt_gps().split(",");
                                                JSONArray dataofLimit;
                                                if (d.getDt_date_time() != null && !d.getDt_date_time().equals("")) {
                                                    dataofLimit = new JSONArray(d.getDt_date_time());
                                                } else {
                                                    dataofLimit = new JSONArray();
                                                }
                                                if (locationDropArr.length == 2 && locationDriverDtGps.length == 2 && dataofLimit.length() <= d.getDt_limit()) {
                                                    double lat1 = Double.parseDouble(locationDropArr[0]);
                                                    double lng1 = Double.parseDouble(locationDropArr[1]);
                                                    double lat2 = Double.parseDouble(locationDriverDtGps[0]);
                                                    double lng2 = Double.parseDouble(locationDriverDtGps[1]);
                                                    double meterDistance = Configs.getDistanceTwoPlaces(lat1, lng1, lat2, lng2);
                                                    d.setDistanceForDtOnly(meterDistance);
                                                    if (meterDistance <= Configs.DT_RADIUS) {
                                                        dtActiveList.add(d);
                                                    }
                                                }
                                            } else if (d.getDt_active() != 1) {//drivers without DT are added to the normal list
                                                drivers.add(d);
                                            }
                                        } else {

                                            // Same rules as the filtered branch without DT_ONLY:
                                            // only a match within DT_RADIUS moves the driver
                                            // ahead, and every other kept driver joins the normal
                                            // list.
                                            if (!isSkip && d.getDt_active() == 1 && dropLocation != null && !dropLocation.equals("")) {
                                                String[] locationDropArr = dropLocation.split(",");
                                                String[] locationDriverDtGps = d.getDt_gps().split(",");
                                                JSONArray dataofLimit;
                                                if (d.getDt_date_time() != null && !d.getDt_date_time().equals("")) {
                                                    dataofLimit = new JSONArray(d.getDt_date_time());
                                                } else {
                                                    dataofLimit = new JSONArray();
                                                }
                                                if (locationDropArr.length == 2 && locationDriverDtGps.length == 2 && dataofLimit.length() <= d.getDt_limit()) {
                                                    double lat1 = Double.parseDouble(locationDropArr[0]);
                                                    double lng1 = Double.parseDouble(locationDropArr[1]);
                                                    double lat2 = Double.parseDouble(locationDriverDtGps[0]);
                                                    double lng2 = Double.parseDouble(locationDriverDtGps[1]);
                                                    double meterDistance = Configs.getDistanceTwoPlaces(lat1, lng1, lat2, lng2);
                                                    d.setDistanceForDtOnly(meterDistance);
                                                    if (meterDistance <= Configs.DT_RADIUS) {
                                                        dtActiveList.add(d);
                                                    } else {
                                                        drivers.add(d);
                                                    }
                                                } else {
                                                    drivers.add(d);
                                                }
                                            } else {
                                                drivers.add(d);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //sort all drivers with active data and normal drivers(without DT)
                    if (drivers == null)
                        drivers = new ArrayList<>();
                    // Normal drivers are ordered by NearDistanceCamparator and DT drivers by
                    // DTDistanceComparator.
                    Collections.sort(drivers, new NearDistanceCamparator());
                    //DT active First now
                    Collections.sort(dtActiveList, new DTDistanceComparator());
                    if (dtActiveList.size() > 0) {
                        // Inserting from the back at index 0 keeps the DT order in front. Example:
                        // DT list A, B and normal list C give B, C and then A, B, C.
                        for (int i = dtActiveList.size() - 1; i >= 0; i--) {
                            drivers.add(0, dtActiveList.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                // Any exception inside the loop, such as a bad licence date, ends the scan for all
                // drivers. The partial queue is kept, but onPostExecute reports the error instead
                // of sending.
                error = 1;

                e.printStackTrace();
            } catch (Exception e) {
                error = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (error == 1) {
                if (Util.isConnectingToInternet(PassengerSplashActivity.this)) {
                    Toast.makeText(PassengerSplashActivity.this, getString(R.string.try_agin), Toast.LENGTH_SHORT).show();
                } else {
                    Util.showNoInternetDialog(PassengerSplashActivity.this);
                }
            } else {
                // With success 1, an empty queue gets a toast, and performTask then sends to the
                // head driver if there is one.
                if (success != 0) {
                    if (success == 1) {

                        //start task
                        if (drivers.size() <= 0)
                            Toast.makeText(PassengerSplashActivity.this, "No vehicles available right now", Toast.LENGTH_SHORT).show();
                        performTask();
                    }
                }
            }
        }

    }

    /**
     * Fetches the passenger button icons and hands them to loadImagesOfButtons.
     */
    class GetButtonsImagesTask extends AsyncTask<String, String, String> {
        String responseStr;

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            try {
                // The button set is chosen by the query string. No body is written, and
                // getResponseCode sends the request.
                URL url = new URL(WebServices.BASE_URL + "btn_appers.php?buttons=passenger");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);


                BufferedInputStream in;
                if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = new BufferedInputStream(connection.getErrorStream());
                } else {
                    in = new BufferedInputStream(connection.getInputStream());
                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                responseStr = response.toString();

                Log.d("Login data::::", responseStr);
                System.out.println("Login data::::" + responseStr);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jobject = new JSONObject(responseStr);
                System.out.println("REsponse on post" + responseStr);
                // With a true status and a non-empty data array, the list is rebuilt with each
                // icon path prefixed by passenger_btn_image. loadImagesOfButtons runs on any true
                // status, even with empty data, and then reuses the previous list.
                boolean status = jobject.optBoolean("status");
                if (status) {
                    JSONArray jsonArray = jobject.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        BUTTONSIMAGES.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ButtonsImages buttonsImages = new ButtonsImages(jsonArray.optJSONObject(i).toString());
                            String imagePath = WebServices.passenger_btn_image + buttonsImages.getIcon();
                            buttonsImages.setIcon(imagePath);
                            BUTTONSIMAGES.add(buttonsImages);
                        }
                    }
                    loadImagesOfButtons();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // A failed call leaves responseStr null. The resulting exception is caught here,
                // and the buttons keep their layout images and labels.
                e.printStackTrace();
            }
        }
    }
}
