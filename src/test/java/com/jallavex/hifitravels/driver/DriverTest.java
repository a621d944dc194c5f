/*
 * End-to-end Robolectric tests of the driver side of the app: each test builds real activities and
 * services, drives them through views, menu items, dialogs, simulated location fixes and faked
 * activity results, then checks what reached the server, either in StubServer.store directly or
 * through HTTP posts to its endpoints. setUp runs before every test, granting location
 * permissions, enabling both providers and feeding one starting fix. The helpers at the end chain
 * into flows: freshDriver clones the seeded driver, home logs that driver in, passengerRequest
 * files a ride for it, and openRequest opens that ride from the home screen. Tests share static
 * state (Configs lists, StubServer.store, static fields of the services and screens), so several
 * of them reset it before use.
 */
package com.jallavex.hifitravels.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.server.StubServer;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.ChangePasswordActivity;
import com.jallavex.hifitravels.customer.DriverPositionActivityNew;
import com.jallavex.hifitravels.taximeter.AboutDialog;
import com.jallavex.hifitravels.taximeter.AddOrEditTarriff;
import com.jallavex.hifitravels.taximeter.HomeActivity;
import com.jallavex.hifitravels.taximeter.MapActivity;
import com.jallavex.hifitravels.taximeter.RideHistory;
import com.jallavex.hifitravels.taximeter.SettingActivity;
import com.jallavex.hifitravels.taximeter.services.TrackingLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

/** The driver's jobs from the login screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {

    /**
     * The Robolectric application of the current test, used for permissions, system services and
     * the queue of services it was asked to start.
     */
    Application app;

    @Before
    public void setUp() {
        // Reaches the server through TestSupport before any screen is built; later tests reuse the
        // same call to swap one endpoint's handler.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted for every test; the permission test near the end
        // denies them again to check the late-grant path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network providers are switched on so code asking for either finds it
        // enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A first fix stamped with the current time; later tests feed other coordinates and
        // compare against those, never against this one.
        shadowOf(manager).simulateLocation(location(6.9271, 79.8612, System.currentTimeMillis()));
    }

    @Test
    public void signUpFromLoginThenLogInReachesDriverHome() throws Exception {
        // a freshly started app, where nobody has logged in; the office gives licences 30 days
        Configs.app_settings.clear();
        Configs.vehicle_models_arrayList.clear();
        // The server's licence-length setting is set to 30 before the login screen fetches it,
        // which fixes the expiry date checked later.
        StubServer.store.find("settings", "name", "Driver License Expire").addProperty("value", "30");
        final RegisterDriverActivity signUp = signUpScreen();
        fillSignUp(signUp, "Sunil Fernando", "sunil@drivers.test");
        // Position 1 of the model spinner; the saved record shows it maps to vehicle id "2" in the
        // seeded models.
        signUp.vehicle_model.setSelection(1);
        pickGalleryPicture(signUp, R.id.user_profile);
        // The picture is handled asynchronously; the wait ends once the screen holds a saved path
        // whose name contains "image_".
        TestSupport.idleUntil(() -> signUp.userProfilePath != null && signUp.userProfilePath.contains("image_"));

        click(signUp, R.id.signup);
        // Success is seen as the screen starting its next activity, which must be the login
        // screen.
        TestSupport.idleUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SignUp Successfully.", ShadowToast.getTextOfLatestToast());

        JsonObject user = StubServer.store.find("users", "email", "sunil@drivers.test");
        assertEquals("driver", user.get("category").getAsString());
        assertEquals("2", user.get("vehical_id").getAsString());
        assertEquals("WP-KA-1234", user.get("vehicle_registration_no").getAsString());
        // the licence expires "Driver License Expire" (30) days from today; the picker's date is not used
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DATE, 30);
        // For example, a run on 2024/01/10 would expect 2024/02/09; the format must match the
        // server's "yyyy/MM/dd" text exactly.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(expiry.getTime()), user.get("licence_expiry_date").getAsString());
        // The stored image name must resolve under /api/user_images/, proving the picture itself
        // was uploaded and not just named.
        assertEquals(200, get("/api/user_images/" + user.get("user_image").getAsString()));

        // Logs in with the password that fillSignUp entered; TestSupport.login returns the intent
        // of the screen that login opens.
        Intent next = TestSupport.login("sunil@drivers.test", "pass9");
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Uses the seeded driver's address, so the server refuses it and its message is shown in a
     * MaterialDialog.
     */
    @Test
    public void signUpWithATakenEmailShowsTheServersMessage() {
        RegisterDriverActivity signUp = signUpScreen();
        fillSignUp(signUp, "Someone", "driver@example.com");
        click(signUp, R.id.signup);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Email address already exists", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void homeMenuOpensTheDriverScreensAndLogOutReturnsToLogin() {
        HomeActivity home = home(freshDriver("menu"));
        // Each pair is a home menu item and the activity it must start; logout is last because it
        // also finishes the home screen.
        Object[][] items = {{R.id.home_action_profile, UpdateDriverProfile.class},
                {R.id.home_action_tariffs, AddOrEditTarriff.class},
                {R.id.home_action_history, RideHistory.class},
                {R.id.home_action_navigation, MapActivity.class},
                {R.id.home_action_settings, SettingActivity.class},
                {R.id.home_action_password, ChangePasswordActivity.class},
                {R.id.home_action_logout, LoginActivity.class}};
        // About opens a dialog rather than an activity, so it is checked on its own before the
        // loop.
        shadowOf(home).clickMenuItem(R.id.home_action_about);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        // Each click's started activity is consumed with getNextStartedActivity, so every
        // assertion sees only the intent of its own item.
        for (Object[] item : items) {
            shadowOf(home).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(home.isFinishing());
        // Logging out must remove the saved login email from the CRUZER_PREF preferences.
        assertFalse(home.getSharedPreferences("CRUZER_PREF", 0).contains("loginemail"));
    }

    @Test
    public void onlineDriverReportsPositionThatPassengersFindAndLoggingOutTakesItOffline() throws Exception {
        final String email = freshDriver("online");
        final JsonObject user = StubServer.store.find("users", "email", email);
        HomeActivity home = home(email);
        final SharedPreferences prefs = home.getSharedPreferences("CRUZER_PREF", 0);
        // Going online sets the "isdonline" preference and marks the user online on the server;
        // both are awaited or checked before the service is looked at.
        shadowOf(home).clickMenuItem(R.id.home_action_online);
        TestSupport.idleUntil(() -> prefs.getBoolean("isdonline", false));
        assertEquals(1, user.get("online").getAsInt());
        // Going online may start other services first; this skips queue entries until the driver
        // package's LocationUpdaterService intent appears.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(LocationUpdaterService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }

        // isRunning is static, so a value left by an earlier test in the same process is cleared
        // before this instance is created.
        LocationUpdaterService.isRunning = false;
        // create() followed by startCommand(0, 1) runs the same lifecycle the system would, using
        // the intent the home screen sent.
        final LocationUpdaterService service = Robolectric.buildService(LocationUpdaterService.class, started).create().startCommand(0, 1).get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // A fix at a new place; the wait below ends only when the service has pushed these
        // coordinates into the user's record.
        shadowOf(manager).simulateLocation(location(7.2906, 80.6337, now));
        TestSupport.idleUntil(() -> user.has("latitude") && user.get("latitude").getAsString().equals("7.2906"));
        // a passenger standing there finds the driver on the book-now map
        DriverPositionActivityNew bookNow = Robolectric.buildActivity(DriverPositionActivityNew.class).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) bookNow.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map is captured through getMapAsync; the check needs more than one marker and reads
        // the second, titled with the driver's name plus " - Car".
        TestSupport.idleUntil(() -> map[0] != null && map[0].getMarkers().size() > 1);
        assertEquals(user.get("name").getAsString() + " - Car", map[0].getMarkers().get(1).getTitle());

        // Logout must both set the server's online flag to 0 and clear the local "isdonline"
        // preference.
        shadowOf(home).clickMenuItem(R.id.home_action_logout);
        TestSupport.idleUntil(home::isFinishing);
        assertEquals(0, user.get("online").getAsInt());
        assertFalse(prefs.getBoolean("isdonline", true));
        // Advances the main looper's clock 60 s, then sends a fix stamped 61 s after the last one,
        // so any time gap the service checks has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        shadowOf(manager).simulateLocation(location(7.5, 80.8, now + 61000));
        // Waits until the still-running service has received the new fix, then sleeps and idles so
        // any upload it started could reach the server.
        TestSupport.idleUntil(() -> service.mLastLocation.getLatitude() == 7.5);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The stored latitude is still the one from before logout, so an offline driver's later
        // fixes are not reported.
        assertEquals("7.2906", user.get("latitude").getAsString());
    }

    @Test
    public void bootAndNetworkReceiversStartTheLocationServices() {
        // Both the boot-completed and connectivity-change broadcasts must start the two location
        // services.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE"}) {
            // Cleared for each action so the check sees only the services started by that one
            // broadcast.
            shadowOf(app).clearStartedServices();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            List<String> services = new ArrayList<>();
            // Drains the whole started-service queue into a list of class names, since the order
            // is not checked.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
            // This is the taximeter LocationUpdaterService, a different class from the
            // driver-package LocationUpdaterService used by the unqualified name elsewhere.
            assertTrue(action, services.contains(com.jallavex.hifitravels.taximeter.services.LocationUpdaterService.class.getName()));
            assertTrue(action, services.contains(TrackingLocationService.class.getName()));
        }
    }

    @Test
    public void requestFromPassengerIsAcceptedNotifiedAndCompleted() throws Exception {
        String email = freshDriver("accept");
        // An empty package id files a plain ride without a package.
        String id = passengerRequest(email, "Amara Accept", "");
        HomeActivity home = home(email);
        RequestedUserActivity screen = openRequest(home, "Amara Accept");
        assertEquals("Name : Amara Accept", text(screen, R.id.requestDetailsName));
        // Before acceptance the complete button is hidden; after acceptance the accept button is
        // hidden instead.
        assertEquals(View.GONE, screen.findViewById(R.id.requestDetailsCompleteBtn).getVisibility());
        // The ride counters load after the screen opens, so the text is awaited before the pending
        // count is read.
        TestSupport.idleUntil(() -> text(screen, R.id.txtRideWithPassenger).startsWith("1 "));
        assertEquals("1 Requests from Passenger Pending with You", text(screen, R.id.txtPendingRide));

        // The passenger's ride list shows the request's accept value moving 0-free through the
        // flow: "1" once accepted, "2" once completed, "3" once cancelled.
        act(screen, R.id.requestDetailsAccBtn);
        assertEquals("1", passengersRide(id).get("accept").getAsString());

        RequestedUserActivity accepted = openRequest(home, "Amara Accept");
        assertEquals(View.GONE, accepted.findViewById(R.id.requestDetailsAccBtn).getVisibility());
        act(accepted, R.id.sendPushMessage);
        assertEquals("Notification sent to passenger", ShadowToast.getTextOfLatestToast());
        // The push is recorded as a notification row for user 1, the passenger id that
        // passengerRequest always sends.
        assertNotNull(StubServer.store.find("notifications", "user_id", "1"));

        act(openRequest(home, "Amara Accept"), R.id.requestDetailsCompleteBtn);
        assertEquals("2", passengersRide(id).get("accept").getAsString());
    }

    @Test
    public void cancelWithAReasonReachesThePassengersRideList() throws Exception {
        String email = freshDriver("cancel");
        String id = passengerRequest(email, "Chamari Cancel", "");
        RequestedUserActivity screen = openRequest(home(email), "Chamari Cancel");
        screen.findViewById(R.id.requestDetailsCancelBtn).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reason position 1, which the saved cancel reason shows is "Changed my plans"; the
        // positive button then sends the cancellation.
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(screen::isFinishing);
        JsonObject ride = passengersRide(id);
        assertEquals("3", ride.get("accept").getAsString());
        assertEquals("Changed my plans", ride.get("cancelreason").getAsString());
    }

    @Test
    public void completedRideTakesTheDriversReviewOfThePassenger() throws Exception {
        String email = freshDriver("review");
        String id = passengerRequest(email, "Ruwan Review", "");
        // Marks the ride completed directly in the store, so the screen opens in the state that
        // offers the review form.
        StubServer.store.find("requests", "id", id).addProperty("accept", "2");
        HomeActivity home = home(email);
        RequestedUserActivity screen = openRequest(home, "Ruwan Review");
        TestSupport.idleUntil(() -> screen.findViewById(R.id.review_layout).getVisibility() == View.VISIBLE);
        // Submitting with no rating is refused with a toast and sends nothing.
        click(screen, R.id.submit_review);
        assertEquals("Please give rating.", ShadowToast.getTextOfLatestToast());
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) screen.findViewById(R.id.review)).setText("On time, friendly");
        click(screen, R.id.submit_review);
        TestSupport.idleUntil(() -> screen.findViewById(R.id.review_layout).getVisibility() == View.GONE);

        JsonObject review = StubServer.store.find("passenger_reviews", "taxi_ride_id", id);
        assertEquals("On time, friendly", review.get("driver_review").getAsString());
        // With one review of 4 stars, the passenger's average rate shown in the ride list is 4.0.
        assertEquals(4.0, passengersRide(id).get("customer_avg_rate").getAsDouble(), 0.001);
        RequestedUserActivity again = openRequest(home, "Ruwan Review");
        // Reopening a reviewed ride shows the saved review in the detail layout instead of the
        // form.
        TestSupport.idleUntil(() -> again.findViewById(R.id.review_layout_detail).getVisibility() == View.VISIBLE);
        assertEquals("On time, friendly", text(again, R.id.driver_review));
    }

    @Test
    public void packageInfoAndPickupSavedAsFavourite() throws Exception {
        String email = freshDriver("fav");
        // Package id "1" makes the ride a package ride, whose info dialog shows that package's
        // name from the seeded data.
        passengerRequest(email, "Priya Package", "1");
        RequestedUserActivity screen = openRequest(home(email), "Priya Package");
        screen.findViewById(R.id.imgPackageInfor).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.txtPackageName) != null);
        assertEquals("Package Name : Airport drop", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtPackageName)).getText().toString());

        screen.findViewById(R.id.txtPickToFavoriteLocation).performClick();
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title dialog's text field is found by searching its view tree, since its id is not
        // used.
        editText(title.getWindow().getDecorView()).setText("Priya's home");
        title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject driver = StubServer.store.find("users", "email", email);
        TestSupport.idleUntil(() -> StubServer.store.find("favourite_locations", "description", "Priya's home") != null);
        JsonObject place = StubServer.store.find("favourite_locations", "description", "Priya's home");
        assertEquals(driver.get("id").getAsString(), place.get("user_id").getAsString());
        // The saved place takes the pickup coordinates posted by passengerRequest, latitude 6.9
        // and longitude 79.85, joined with a comma.
        assertEquals("6.9,79.85", place.get("gps").getAsString());
    }

    @Test
    public void navigateToThePickupShowsBothMarkersAndAnEmptyPositionShowsTheDialog() throws Exception {
        String email = freshDriver("nav");
        passengerRequest(email, "Nimal Navigate", "");
        RequestedUserActivity screen = openRequest(home(email), "Nimal Navigate");
        click(screen, R.id.view_customer_pickup_location);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The pickup position travels as strings in the intent, keyed by TrackCustomerLocation's
        // la and lo constants.
        assertEquals("6.9", intent.getStringExtra(TrackCustomerLocation.la));
        TrackCustomerLocation track = Robolectric.buildActivity(TrackCustomerLocation.class, intent).setup().get();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map[0] = m;
            }
        });
        // Two markers are expected: the driver's own position first, then the passenger's pickup.
        TestSupport.idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 2);
        assertEquals("My Location", map[0].getMarkers().get(0).getTitle());
        assertEquals("Passenger PickUp Location", map[0].getMarkers().get(1).getTitle());
        // The camera is centred on the pickup's longitude, 79.85.
        assertEquals(79.85, map[0].getCameraPosition().target.longitude, 1e-6);

        // The same intent is reused with blank coordinates, which must show the explanatory dialog
        // and hide the duration row.
        intent.putExtra(TrackCustomerLocation.la, "").putExtra(TrackCustomerLocation.lo, "");
        TrackCustomerLocation empty = Robolectric.buildActivity(TrackCustomerLocation.class, intent).setup().get();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().startsWith("Unable to find Passenger pickup location"));
        assertEquals(View.GONE, empty.findViewById(R.id.linDuration).getVisibility());
    }

    @Test
    public void profileLoadsUpdatesAndChangesOnePicture() throws Exception {
        String email = freshDriver("profile");
        final JsonObject user = StubServer.store.find("users", "email", email);
        // Logs the driver in first; the profile screen is built afterwards and loads that
        // logged-in driver's record.
        home(email);
        UpdateDriverProfile profile = Robolectric.buildActivity(UpdateDriverProfile.class).setup().get();
        TestSupport.idleUntil(() -> profile.vehicle_model.getCount() > 0);
        assertEquals(user.get("name").getAsString(), profile.name.getText().toString());
        // Brand, colour and registration come from the seeded driver that freshDriver copied.
        assertEquals("Toyota", profile.vehicle_brand.getText().toString());
        assertEquals("White", profile.vehicle_color.getText().toString());
        assertEquals("CAB-1234", profile.vehicle_registration_no.getText().toString());

        profile.name.setText("Kamal S. Silva");
        profile.vehicle_model.setSelection(1);
        click(profile, R.id.update_profile);
        TestSupport.idleUntil(() -> user.get("name").getAsString().equals("Kamal S. Silva"));
        // A profile update stores the chosen model under "vehicle_id"; sign-up's record uses the
        // key "vehical_id".
        assertEquals("2", user.get("vehicle_id").getAsString());
        TestSupport.idleUntil(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));

        pickGalleryPicture(profile, R.id.car_image_1);
        // Changing one car picture uploads it at once; the saved name must be served under
        // /api/vehicle_images/.
        TestSupport.idleUntil(() -> user.has("car_image_1") && !user.get("car_image_1").getAsString().isEmpty());
        assertEquals(200, get("/api/vehicle_images/" + user.get("car_image_1").getAsString()));

        ((SeekBar) profile.findViewById(R.id.seekBar)).setProgress(120);
        ((CheckBox) profile.findViewById(R.id.chkNotificationOn)).setChecked(true);
        // Even when leaving through cancel, the slider value and notification box end up in the
        // default shared preferences as "driver_value" and "noti_on".
        click(profile, R.id.cancel);
        assertEquals(120, PreferenceManager.getDefaultSharedPreferences(app).getInt("driver_value", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("noti_on", false));
    }

    @Test
    public void profileOfADriverReferredByHifitravelsIsBlocked() {
        String email = freshDriver("hifi");
        JsonObject user = StubServer.store.find("users", "email", email);
        // A referred_by value of "hifitravels" must block profile edits with a dialog and leave
        // the server's name unchanged.
        user.addProperty("referred_by", "hifitravels");
        String name = user.get("name").getAsString();
        home(email);
        UpdateDriverProfile profile = Robolectric.buildActivity(UpdateDriverProfile.class).setup().get();
        TestSupport.idleUntil(() -> profile.vehicle_model.getCount() > 0);
        profile.name.setText("Changed");
        click(profile, R.id.update_profile);
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pls contact Admin Office to edit your Profile. Tks.", ((TextView) blocked.findViewById(android.R.id.message)).getText().toString());
        assertEquals(name, user.get("name").getAsString());
    }

    @Test
    public void cancelledCameraShotSendsNoProfilePicture() {
        // Camera and storage permissions are granted so choosing the camera goes straight to the
        // camera intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers CameraFiles under the media store's authority, so calls the app or framework
        // makes to MediaStore reach it.
        Robolectric.setupContentProvider(CameraFiles.class, MediaStore.AUTHORITY);
        RegisterDriverActivity signUp = signUpScreen();
        String email = "camera" + System.nanoTime() + "@drivers.test";
        fillSignUp(signUp, "Nuwan Camera", email);
        click(signUp, R.id.user_profile);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(signUp).getNextStartedActivityForResult().intent;
        // The camera start was also recorded as a plain started activity; it is drained so the
        // later peek sees only the screen opened after sign-up.
        shadowOf(signUp).getNextStartedActivity();
        // The camera returns RESULT_CANCELED with no data, as when the user backs out without a
        // shot.
        shadowOf(signUp).receiveResult(camera, Activity.RESULT_CANCELED, null);
        click(signUp, R.id.signup);
        TestSupport.idleUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals("SignUp Successfully.", ShadowToast.getTextOfLatestToast());
        // no picture was taken, so none is sent (the camera's reserved file is at most empty)
        assertEquals("", StubServer.store.find("users", "email", email).get("user_image").getAsString());
    }

    @Test
    public void signUpWhoseRequestFailsClosesTheWaitAndSaysSo() throws Exception {
        RegisterDriverActivity signUp = signUpScreen();
        fillSignUp(signUp, "Ravi Lost", "lost" + System.nanoTime() + "@drivers.test");
        // the server fails and never answers
        StubServer.Handler register = TestSupport.server().route("driver_register.php", r -> new Object() {
            public String toString() {
                throw new IllegalStateException("server down");
            }
        });
        try {
            click(signUp, R.id.signup);
            // the request gives up after its 30 s time-out
            TestSupport.idleUntil(() -> !AppDialog.getInstance().dialog.isShowing());
            TestSupport.idleUntil(() -> !AppDialog.getInstance().dialog.isShowing());
        } finally {
            // Restored in finally so later tests get the normal sign-up endpoint even if a wait
            // above fails.
            TestSupport.server().route("driver_register.php", register);
        }
        assertFalse(AppDialog.getInstance().dialog.isShowing());
        // The failure must end with the app's try-again string shown as a toast.
        assertEquals(app.getString(R.string.try_agin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestScreenOpenedWithNoRideDoesNotCrash() {
        // Clears the static ride the screen reads, so it opens with no ride at all and must stay
        // open.
        RequestedUserActivity.request = null;
        RequestedUserActivity screen = Robolectric.buildActivity(RequestedUserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void profileWithABlankColourStillLoadsTheModelsAndClosesTheWait() {
        String email = freshDriver("colour");
        // A blank colour in the stored record must not stop the model spinner from filling or
        // leave the wait dialog open.
        StubServer.store.find("users", "email", email).addProperty("vehicle_color", "");
        home(email);
        UpdateDriverProfile profile = Robolectric.buildActivity(UpdateDriverProfile.class).setup().get();
        TestSupport.idleUntil(() -> profile.vehicle_model.getCount() > 0);
        assertTrue(profile.vehicle_model.getCount() > 0);
        assertFalse(AppDialog.getInstance().dialog.isShowing());
    }

    @Test
    public void profileUpdateSendsTheChosenModelWhenTheAppWideListIsEmpty() {
        String email = freshDriver("models");
        JsonObject user = StubServer.store.find("users", "email", email);
        // The app-wide models are cleared, refilled by the home screen, then cleared again, so the
        // profile screen meets an empty list as after a restart.
        Configs.vehicle_models_arrayList.clear();
        home(email);
        TestSupport.idleUntil(() -> Configs.vehicle_models_arrayList.size() > 1);
        // as after the app was restarted straight onto this screen
        Configs.vehicle_models_arrayList.clear();
        UpdateDriverProfile profile = Robolectric.buildActivity(UpdateDriverProfile.class).setup().get();
        // The profile screen loads its own model list; more than one entry is needed to select
        // position 1.
        TestSupport.idleUntil(() -> profile.vehicle_model.getCount() > 1);
        profile.vehicle_model.setSelection(1);
        click(profile, R.id.update_profile);
        TestSupport.idleUntil(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The update still sends the model at position 1, id "2", without the app-wide list.
        assertEquals("2", user.get("vehicle_id").getAsString());
    }

    @Test
    public void positionServiceStartedBeforeLocationPermissionListensOnceGranted() {
        // Starts with location permissions denied, overriding what setUp granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationUpdaterService.isRunning = false;
        ServiceController<LocationUpdaterService> controller = Robolectric.buildService(LocationUpdaterService.class).create().startCommand(0, 1);
        LocationUpdaterService service = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Grants them after the service started, then runs 61 s of main-looper time so any delayed
        // retry in the service has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(7.1, 80.1, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.mLastLocation);
        assertEquals(7.1, service.mLastLocation.getLatitude(), 1e-9);
        // Destroys the service so it stops listening before the next test.
        controller.destroy();
    }

    // ---- helpers ----

    /** The media store, which scans a camera intent's output file on its way out: hands the file's URI back. */
    public static class CameraFiles extends ContentProvider {
        /**
         * Returns a file URI built from the path argument under EXTRA_STREAM; every other method
         * stores and returns nothing.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(path)));
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Driver sign-up, opened from the login screen once that has loaded the settings and vehicle models. */
    static RegisterDriverActivity signUpScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Sign-up needs the licence-length setting and more than one vehicle model, both loaded by
        // the login screen.
        TestSupport.idleUntil(() -> Configs.getAppSettingByName("Driver License Expire") != null && Configs.vehicle_models_arrayList.size() > 1);
        login.findViewById(R.id.btnRegisterDriver).performClick();
        // The sign-up screen is built from the intent the login screen's register button started.
        return Robolectric.buildActivity(RegisterDriverActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** A driver like the seeded one under a new email (password secret2). */
    static String freshDriver(String tag) {
        // deepCopy keeps the seeded driver unchanged; the copy differs only in its email, which
        // nanoTime keeps distinct between calls.
        JsonObject user = StubServer.store.find("users", "email", "driver@example.com").deepCopy();
        String email = tag + System.nanoTime() + "@drivers.test";
        user.addProperty("email", email);
        // Inserted with "id" as the key field, so each copy is stored as its own user record.
        StubServer.store.insert("users", "id", user);
        return email;
    }

    HomeActivity home(String email) {
        // Logs in with the seeded driver's password, which every fresh copy shares, and builds the
        // screen login opens.
        return Robolectric.buildActivity(HomeActivity.class, TestSupport.login(email, "secret2")).setup().get();
    }

    /** The passenger (id 1) asks this driver for a ride through requesttaxi.php; returns the request id. */
    static String passengerRequest(String driverEmail, String name, String packageId) throws Exception {
        JsonObject driver = StubServer.store.find("users", "email", driverEmail);
        // The form is built by hand: only spaces in the name are encoded (as "+"), so names must
        // not contain characters like & or =.
        String reply = post("requesttaxi.php", "driver_id=" + driver.get("id").getAsString() + "&sender_id=1&name=" + name.replace(' ', '+')
                + "&phone=0771234567&cost=60&cost1km=100&location=Fort+Station&latitude=6.9&longitude=79.85"
                + "&droplocation=6.8,79.9&drop_location_text=Mount+Lavinia&distance=12.5&price=820&package_id=" + packageId);
        // The reply is JSON whose request_id is returned as a string for later lookups.
        return JsonParser.parseString(reply).getAsJsonObject().get("request_id").getAsString();
    }

    /** Picks the request by the passenger's name from the home's request list. */
    static RequestedUserActivity openRequest(HomeActivity home, String name) {
        // The requests menu item opens a list dialog, awaited until showing.
        shadowOf(home).clickMenuItem(R.id.home_action_requests);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = list.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks each entry whose label starts with the name; the screen is then built from
            // the first intent the home screen started.
            if (items.getItem(i).toString().startsWith(name)) list.getListView().performItemClick(null, i, i);
        }
        RequestedUserActivity screen = Robolectric.buildActivity(RequestedUserActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Idles the main looper so work the screen posted while starting has run before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Presses a request action and waits for the screen to close on success. */
    static void act(RequestedUserActivity screen, int button) {
        screen.findViewById(button).performClick();
        TestSupport.idleUntil(screen::isFinishing);
        // Each request action must finish the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** The request as the passenger's ride list (user-rides-list.php) gives it. */
    static JsonObject passengersRide(String id) throws Exception {
        // Fetches passenger 1's ride list and returns the entry whose id matches, or null when
        // none does.
        for (JsonElement ride : JsonParser.parseString(post("user-rides-list.php", "user_id=1")).getAsJsonObject().getAsJsonArray("ridelist")) {
            if (ride.getAsJsonObject().get("id").getAsString().equals(id)) return ride.getAsJsonObject();
        }
        return null;
    }

    /** Answers the picture chooser of this image view with a small JPEG from the gallery. */
    static void pickGalleryPicture(Activity activity, int imageView) {
        click(activity, imageView);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Chooser item 1 is the gallery; the result intent will be answered as the gallery would.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The start was also recorded as a plain started activity; draining it keeps later checks
        // of started activities on their own intents.
        shadowOf(activity).getNextStartedActivity();
        // nanoTime keeps each picture URI distinct within a test run.
        Uri picture = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed to JPEG at quality 90 gives real image bytes to read.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Registers the bytes so the activity's content resolver can open the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        // The result carries the URI as its data, as a gallery pick returns it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Depth-first search in child order: returns the view itself if it is an EditText, otherwise
     * the first one found below it, or null.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Takes alternating view ids and texts, so the argument count must be even.
     */
    static void fill(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Every field that sign-up requires, the licence date picked. */
    static void fillSignUp(RegisterDriverActivity signUp, String name, String email) {
        fill(signUp, R.id.name, name, R.id.email, email, R.id.password, "pass9", R.id.confirm_password, "pass9",
                R.id.contact_no, "0712345678", R.id.vehicle_brand, "Nissan", R.id.vehicle_color, "Blue", R.id.rate_first, "120",
                R.id.rate_km, "70", R.id.allow_passengers, "6", R.id.licence_no, "B7654321", R.id.vehicle_registration_no, "WP-KA-1234");
        // Opens the licence date picker and accepts its default date.
        click(signUp, R.id.select_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A click through ButterKnife's debounced listener. */
    static void click(Activity activity, int id) {
        // Idles the main looper after the click so work the handler posted has run before the
        // caller checks.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Location location(double lat, double lng, long time) {
        // A GPS-provider fix with the given position and timestamp in milliseconds.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    static String post(String endpoint, String form) throws Exception {
        // The server base comes from the "hifitravels.host" system property, with endpoints under
        // /api/.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("hifitravels.host") + "/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole reply one token; an empty reply makes next()
            // throw.
            return in.useDelimiter("\\A").next();
        }
    }

    /** The HTTP status of a GET of this path. */
    static int get(String path) throws Exception {
        // Only the response code is read; the body is not consumed.
        return ((HttpURLConnection) new URL(System.getProperty("hifitravels.host") + path).openConnection()).getResponseCode();
    }
}
