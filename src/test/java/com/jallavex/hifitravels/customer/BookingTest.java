/*
 * Robolectric tests of the passenger home, book now and driver alerts. The tests seed
 * StubServer.store with driver, passenger and tariff rows, then read the stored requests back to
 * see what the app sent. Helpers run in call order: homeScreen fakes a GPS fix and a geocoded
 * address, then logs in through the login screen. bookNow and rideRequest walk from the drivers'
 * map to the ride request screen, while sendAlert and pickDrop drive the alert path through
 * MapsActivity. Geocoder answers come from one static list in ShadowPlaces, and Configs and the
 * store are static, so tests that change settings or rows put them back in finally blocks.
 */
package com.jallavex.hifitravels.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.UploadDocsActivity;
import com.jallavex.hifitravels.server.BookingApi;
import com.jallavex.hifitravels.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Passenger home, book now, alert the nearest drivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.ShadowPlaces.class)
public class BookingTest {

    /** Opens the passenger home after a login on the login screen, at this place with this address. */
    static PassengerSplashActivity home(String email, String password, double lat, double lng, String address) {
        // Returns only the activity; homeScreen hands back the controller for tests that must run
        // the lifecycle on to destroy.
        return homeScreen(email, password, lat, lng, address).get();
    }

    /**
     * The account must already be in the store. The controller is returned after setup, with the
     * home's data loaded.
     */
    static ActivityController<PassengerSplashActivity> homeScreen(String email, String password, double lat, double lng, String address) {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so that the app's location request is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadow location manager delivers this fix as the device's GPS position.
        shadowOf(manager).simulateLocation(location);
        // The address is set before login because the home looks up its pickup address while it
        // starts.
        geocodes(address);
        // Logging in through the real login screen stores the user the way the app does and yields
        // the intent with which the home is started.
        Intent next = TestSupport.login(email, password);
        ActivityController<PassengerSplashActivity> screen = Robolectric.buildActivity(PassengerSplashActivity.class, next).setup();
        final PassengerSplashActivity home = screen.get();
        // Both vehicle models and the pickup address arrive after setup; the model list is static,
        // so a list loaded by an earlier test also meets the first condition.
        TestSupport.idleUntil(() -> Configs.vehicle_models_arrayList.size() > 0 && home.pickAddress != null);
        return screen;
    }

    /** Alert the nearest drivers of this vehicle type (list position), to a drop place north of here. */
    static void sendAlert(PassengerSplashActivity home, double lat, double lng, int type) {
        // The alert button first opens a confirmation dialog, whose positive button goes on to the
        // drop picker.
        click(home, R.id.imgSendAlertDriver);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop place is 0.03 degrees of latitude north, about 3.34 km.
        pickDrop(home, new LatLng(lat + 0.03, lng), "Lake Round");
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view for the row, so the adapter builds one; the position and
        // id passed are both the list index.
        list.performItemClick(list.getAdapter().getView(type, null, list), type, type);
    }

    static AlertDialog driverAlert() {
        // The latest dialog moves from progress to the driver dialog, which is recognised by its
        // txtDriverName view.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtDriverName) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Every Geocoder the app makes answers with this one-line address (ShadowGeocoder keeps one per instance). */
    @Implements(Geocoder.class)
    public static class ShadowPlaces {
        /**
         * Static, so it is shared by every Geocoder; until geocodes runs it is null, and the
         * lookup returns null.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored, so every lookup gets the same address.
            return addresses;
        }
    }

    static void geocodes(String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        // The whole list is replaced, so the last call wins; pickDrop calls this for the drop
        // address, which replaces the pickup address.
        ShadowPlaces.addresses = Arrays.asList(address);
    }

    /** A driver who reported this position (as receievelocation.php stores it). */
    static JsonObject driver(String email, double lat, double lng, String licence, int online) {
        // The server must be running before its store is written.
        TestSupport.server();
        JsonObject d = new JsonObject();
        d.addProperty("category", "driver");
        // The name is the part of the email before '@', and it shows in the marker title, as in
        // "sunil - Car".
        d.addProperty("name", email.substring(0, email.indexOf('@')));
        d.addProperty("email", email);
        d.addProperty("number", "0770000000");
        d.addProperty("user_image", "");
        d.addProperty("vehicle_id", 1);
        // The registration number comes from the email's length; a 17-character email gives
        // "CAB-17".
        d.addProperty("vehicle_registration_no", "CAB-" + email.length());
        d.addProperty("cost", "100");
        d.addProperty("cost1km", "60");
        // The tests pass a date already gone here for a driver whose lapsed licence must keep them
        // out of the results.
        d.addProperty("licence_expiry_date", licence);
        d.addProperty("available", 1);
        // 1 marks the driver online; 0 is used for a driver who must never be asked.
        d.addProperty("online", online);
        d.addProperty("package_id", 0);
        d.addProperty("dt_active", 0);
        d.addProperty("latitude", String.valueOf(lat));
        d.addProperty("longitude", String.valueOf(lng));
        // The tests later edit the returned object, for example package_id or vehicle_id, and rely
        // on those edits reaching the stored row.
        return StubServer.store.insert("users", "id", d);
    }

    static JsonObject requestTo(String driverEmail) {
        // Returns the first request to that driver, or null; tests use null to prove that nothing
        // was sent.
        return StubServer.store.find("requests", "driver_email", driverEmail);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drop place on MapsActivity (started by the caller) and hands its result back. */
    static void pickDrop(final Activity caller, LatLng drop, String dropAddress) {
        TestSupport.idleUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(MapsActivity.class.getName(), picker.getComponent().getClassName());
        // The picker was also recorded as a started activity; clearing it lets the next
        // getNextStartedActivity see only what starts after the result.
        shadowOf(caller).clearNextStartedActivities();
        final MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, picker).setup().get();
        // The map becomes ready asynchronously, so the click below must wait for it.
        TestSupport.idleUntil(() -> maps.map != null);
        // The drop address is set before the map click so the picker fills its field from it.
        geocodes(dropAddress);
        maps.map.performMapClick(drop);
        TestSupport.idleUntil(() -> ((TextView) maps.findViewById(R.id.edtDropLocation)).getText().length() > 0);
        click(maps, R.id.btnDone);
        // Passing the picker intent back lets the caller's onActivityResult match the request it
        // made.
        shadowOf(caller).receiveResult(picker, Activity.RESULT_OK, shadowOf(maps).getResultIntent());
    }

    /** A passenger account as sign-up stores it. */
    static void passenger(String email, String password, String commBlock, String image) {
        TestSupport.server();
        JsonObject user = new JsonObject();
        user.addProperty("category", "passenger");
        user.addProperty("name", "Ruwan Fernando");
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("number", "0771111111");
        user.addProperty("corporate", "0");
        // "1" makes the app answer with the Blocked dialog, as in the last test; "0" lets bookings
        // through.
        user.addProperty("comm_block", commBlock);
        user.addProperty("user_image", image);
        // The returned row is not kept; the test logs in by email and password.
        StubServer.store.insert("users", "id", user);
    }

    /** Book now on the home: the drivers' screen once its map shows them. */
    static DriverPositionActivityNew bookNow(PassengerSplashActivity home) {
        click(home, R.id.imgBookNow);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The book-now intent is cleared so later reads see only the ride request screen.
        shadowOf(home).clearNextStartedActivities();
        final DriverPositionActivityNew drivers = Robolectric.buildActivity(DriverPositionActivityNew.class, next).setup().get();
        // Requires more than one marker because the first is the passenger's own position and the
        // rest are drivers.
        TestSupport.idleUntil(() -> drivers.map != null && drivers.map.getMarkers().size() > 1);
        return drivers;
    }

    /** Taps a driver's marker, picks the drop place: the ride request screen once its estimate shows. */
    static RideRequestActivity rideRequest(DriverPositionActivityNew drivers, Marker driver, LatLng drop, String dropAddress) {
        // The click must be handled, or no drop picker would start.
        assertTrue(drivers.map.performMarkerClick(driver));
        pickDrop(drivers, drop, dropAddress);
        // The ride request screen is started only after the drop result arrives.
        final RideRequestActivity request = Robolectric.buildActivity(RideRequestActivity.class, shadowOf(drivers).getNextStartedActivity()).setup().get();
        // The estimate is filled in asynchronously; until then the text is empty.
        TestSupport.idleUntil(() -> text(request, R.id.estimateCost).length() > 0);
        return request;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeLoadsModelsIconsFooterAndDrawer() {
        passenger("ruwan@example.com", "secret3", "0", "ruwan.jpg");
        // An orange placeholder image is stored under the user's image name so Picasso can load
        // the drawer header picture.
        StubServer.store.saveFile("user_images", "ruwan.jpg", BookingApi.placeholder(Color.ORANGE, ""));
        PassengerSplashActivity home = home("ruwan@example.com", "secret3", 6.0, 80.0, "1 Beach Road, Galle");
        NavigationView nav = home.findViewById(R.id.nav_view);
        final ImageView picture = nav.getHeaderView(0).findViewById(R.id.ivProfile);
        // Picasso's dispatcher hands its pictures on after 200 ms of the (paused) clock; until then the header has none
        TestSupport.idleUntil(() -> {
            // Each pass moves the paused clock by 250 ms, past Picasso's 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // txtPackages turning GONE is taken as the sign that the home has hidden its labels.
            return home.findViewById(R.id.txtPackages).getVisibility() == View.GONE && picture.getDrawable() != null;
        });
        assertEquals("Car", Configs.vehicle_models_arrayList.get(0).getName());
        // Every one of the six home labels is hidden.
        for (int label : new int[]{R.id.txtBookNow, R.id.txtSendAlertDriver, R.id.txtRecentRides, R.id.txtProfile, R.id.txtBookLater, R.id.txtPackages}) {
            assertEquals(View.GONE, home.findViewById(label).getVisibility());
        }
        assertEquals("Hotline 0112 345 678", ((TextView) home.findViewById(R.id.txtBottomPassengerFooter)).getText().toString());
        assertNotNull(picture.getDrawable());
        assertEquals("Ruwan Fernando", ((TextView) nav.getHeaderView(0).findViewById(R.id.username)).getText().toString());
        assertEquals("ruwan@example.com", ((TextView) nav.getHeaderView(0).findViewById(R.id.useremail)).getText().toString());

        int[] items = {R.id.nav_fire, R.id.nav_recent_ride, R.id.nav_message, R.id.nav_finance, R.id.nav_favorite_location, R.id.nav_upload_doc, R.id.nav_settings, R.id.nav_logout};
        List<Class<?>> screens = Arrays.<Class<?>>asList(DriverPositionActivityNew.class, UserRequestActivity.class, MessageActivity.class, FinanceActivity.class,
                FavoriteLocationActivity.class, UploadDocsActivity.class, CustomerSettings.class, LoginActivity.class);
        // getNextStartedActivity consumes each started intent, so each check sees only the screen
        // of its own menu item.
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            assertEquals(screens.get(i).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Logout removes loginemail from CRUZER_PREF and finishes the home.
        assertNull(home.getSharedPreferences("CRUZER_PREF", 0).getString("loginemail", null));
        assertTrue(home.isFinishing());
    }

    /**
     * Book now, with the estimate worked from the straight-line distance in metres; a request the driver
     * accepts stays, one left unanswered is cancelled.
     */
    @Test
    public void bookNowSendsTheRequestWithItsEstimateAndCancelsItUnanswered() {
        double lat = 7.0, lng = 80.0;
        // The valid driver is 0.01 degrees north; the lapsed one is nearer, at 0.005 north, but
        // must still be left out.
        driver("sunil@example.com", lat + 0.01, lng, "2031/01/01", 1);
        driver("lapsed-booknow@example.com", lat + 0.005, lng, "2020/01/01", 1);
        DriverPositionActivityNew drivers = bookNow(home("passenger@example.com", "secret1", lat, lng, "1 Main Street"));
        assertEquals(2, drivers.map.getMarkers().size()); // the passenger and sunil; the lapsed licence is not shown
        assertEquals("sunil - Car", drivers.map.getMarkers().get(1).getTitle());
        final RideRequestActivity request = rideRequest(drivers, drivers.map.getMarkers().get(1), new LatLng(lat + 0.045, lng), "Airport Road");
        // 0.045 degrees of latitude are 5.00 km: 100 for the tariff's first 2 km, 60 for each further km
        double km = 0.045 * Math.PI / 180 * 6371;
        // Only the number after the label is parsed.
        double cost = Double.parseDouble(text(request, R.id.estimateCost).replace("Estimated Cost For Ride : ", ""));
        assertEquals(100 + (km - 2) * 60, cost, 0.5);

        click(request, R.id.confirm_ride);
        // The test waits for both the stored request and the request screen finishing.
        TestSupport.idleUntil(() -> requestTo("sunil@example.com") != null && request.isFinishing());
        JsonObject sent = requestTo("sunil@example.com");
        assertEquals("1", sent.get("sender_id").getAsString());
        assertEquals("Airport Road", sent.get("drop_location_text").getAsString());
        // The distance is sent in kilometres, the same straight-line value as km.
        assertEquals(km, sent.get("distance").getAsDouble(), 0.01);
        // "0" marks a request that no one has answered yet.
        assertEquals("0", sent.get("accept").getAsString());
        sent.addProperty("accept", "1"); // the driver accepts it; a second request goes unanswered

        final RideRequestActivity again = rideRequest(drivers, drivers.map.getMarkers().get(1), new LatLng(lat + 0.045, lng), "Airport Road");
        click(again, R.id.confirm_ride);
        TestSupport.idleUntil(again::isFinishing);
        // The requests to this driver are in the order they were sent, so index 1 is the second
        // one.
        JsonObject unanswered = StubServer.store.all("requests", "driver_email", "sunil@example.com").get(1);
        // The clock moves on by AUTO_CANCEL_REQUEST seconds so that the auto-cancel timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Configs.AUTO_CANCEL_REQUEST));
        // "3" is the cancelled state, also checked in the alert tests.
        TestSupport.idleUntil(() -> unanswered.get("accept").getAsString().equals("3"));
        assertEquals("Automatically Cancelled", unanswered.get("cancelreason").getAsString());
        // The accepted first request is left as it was.
        assertEquals("1", sent.get("accept").getAsString());
    }

    @Test
    public void aDriverOnAPackageIsEstimatedAtThePackagePrice() {
        double lat = 7.5, lng = 80.0;
        // package_id 1 switches the estimate to the package price.
        driver("pack@example.com", lat + 0.01, lng, "2031/01/01", 1).addProperty("package_id", 1);
        DriverPositionActivityNew drivers = bookNow(home("passenger@example.com", "secret1", lat, lng, "1 Main Street"));
        RideRequestActivity request = rideRequest(drivers, drivers.map.getMarkers().get(1), new LatLng(lat + 0.045, lng), "Airport");
        assertEquals("Selected Package : Airport drop", text(request, R.id.selectedPackage));
        // The 5 km trip falls inside the package's range, so the price is the package's flat one.
        assertEquals("Estimated Cost For Ride : 3500.00", text(request, R.id.estimateCost)); // 3500 up to 35 km
    }

    /**
     * Alert: the nearest driver with a licence still valid, online and available is asked first; unanswered at the
     * end of the countdown it is cancelled and the next is asked; an accepted request opens the rides list. The
     * pickup address is the Geocoder's whole one-line address.
     */
    @Test
    public void alertAsksTheNearestValidDriversInTurn() {
        double lat = 8.0, lng = 81.0;
        // Drivers lie at growing distances north: lapsed 0.001, offline 0.002, near 0.005, next
        // 0.01; the first two must be skipped.
        driver("lapsed@example.com", lat + 0.001, lng, "2020/01/01", 1);
        driver("offline@example.com", lat + 0.002, lng, "2031/01/01", 0);
        driver("near@example.com", lat + 0.005, lng, "2031/01/01", 1);
        driver("next@example.com", lat + 0.01, lng, "2031/01/01", 1);
        PassengerSplashActivity home = home("passenger@example.com", "secret1", lat, lng, "12 Temple Street, Kandy");
        // A one-second gap makes the countdown to the next driver end quickly in real time.
        Configs.getAppSettingByName("Alert Gap Seconds").setValue("1");

        click(home, R.id.imgSendAlertDriver);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each address line is followed by a newline, so the single line "12 Temple Street, Kandy"
        // is sent as "12 Temple Street, Kandy\n".
        assertEquals("12 Temple Street, Kandy\n", shadowOf(home).peekNextStartedActivityForResult().intent.getStringExtra("user_gps_text"));
        pickDrop(home, new LatLng(lat + 0.03, lng), "Lake Round");

        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = filter.getListView();
        // Position 0 is the first vehicle type in the dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtDriverName) != null);
        JsonObject near = requestTo("near@example.com");
        assertEquals("12 Temple Street, Kandy\n", near.get("location").getAsString());
        assertEquals("near", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDriverName)).getText().toString());
        // 0.03 degrees of latitude are 3.34 km, not the 1.34 beyond the tariff's first 2 km
        assertEquals("Estimated Distance : 3.34", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.estimateDistance)).getText().toString());

        // The next driver is asked only after the countdown for the nearest one has run out.
        TestSupport.idleUntil(() -> requestTo("next@example.com") != null);
        assertEquals("3", near.get("accept").getAsString());
        // Accepting the next driver's request lets the app open the rides list.
        requestTo("next@example.com").addProperty("accept", "1");
        TestSupport.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(UserRequestActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Neither the lapsed nor the offline driver was ever asked.
        assertNull(requestTo("lapsed@example.com"));
        assertNull(requestTo("offline@example.com"));
    }

    /** With no alert gap setting the alert still counts down; Cancel cancels the request and asks no one else. */
    @Test
    public void alertWithoutGapSettingCancelledByThePassenger() {
        double lat = 12.0, lng = 77.0;
        driver("first-alert@example.com", lat + 0.005, lng, "2031/01/01", 1);
        driver("second-alert@example.com", lat + 0.01, lng, "2031/01/01", 1);
        PassengerSplashActivity home = home("passenger@example.com", "secret1", lat, lng, "3 Hill Street");
        AppSettingItem gap = Configs.getAppSettingByName("Alert Gap Seconds");
        // The setting is removed to exercise the path without it; it is added back in finally
        // because Configs is static and shared.
        Configs.app_settings.remove(gap);
        try {
            sendAlert(home, lat, lng, 0);
            AlertDialog alert = driverAlert();
            // The positive button of the driver dialog is the passenger's Cancel.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JsonObject first = requestTo("first-alert@example.com");
            TestSupport.idleUntil(() -> first.get("accept").getAsString().equals("3"));
            assertEquals("Cancelled by passenger", first.get("cancelreason").getAsString());
            assertFalse(alert.isShowing());
            // After a passenger cancels, no further driver is asked.
            assertNull(requestTo("second-alert@example.com"));
        } finally {
            Configs.app_settings.add(gap);
        }
    }

    /** The countdown stops with the home screen; nothing is cancelled or sent after it is gone. */
    @Test
    public void leavingTheHomeStopsTheCountdown() throws Exception {
        double lat = 12.5, lng = 77.5;
        driver("stay-alert@example.com", lat + 0.005, lng, "2031/01/01", 1);
        driver("spare-alert@example.com", lat + 0.01, lng, "2031/01/01", 1);
        // The controller is kept so the home can be destroyed mid-countdown.
        ActivityController<PassengerSplashActivity> screen = homeScreen("passenger@example.com", "secret1", lat, lng, "4 Hill Street");
        Configs.getAppSettingByName("Alert Gap Seconds").setValue("1");
        sendAlert(screen.get(), lat, lng, 0);
        driverAlert();
        // The home is destroyed while the alert is still counting down.
        screen.pause().stop().destroy();
        // The looper runs in real time for 3 s, three times the 1-second gap, so a countdown still
        // running would have fired.
        for (long end = System.nanoTime() + 3_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The request stays at "0": neither cancelled nor answered.
        assertEquals("0", requestTo("stay-alert@example.com").get("accept").getAsString());
        assertNull(requestTo("spare-alert@example.com"));
    }

    /** With no tariff for the vehicle type the alert stops on a try-again message, its progress closed. */
    @Test
    public void alertWithoutATariffSaysTryAgain() {
        double lat = 13.5, lng = 77.5;
        // vehicle_id 2 belongs to the tariff hidden below.
        driver("van-alert@example.com", lat + 0.005, lng, "2031/01/01", 1).addProperty("vehicle_id", 2);
        PassengerSplashActivity home = home("passenger@example.com", "secret1", lat, lng, "5 Hill Street");
        JsonObject tariff = StubServer.store.find("tariffs", "tarriff_id", "2");
        // Changing both ids to -2 hides tariff 2 from any lookup by either id; the finally block
        // puts them back.
        tariff.addProperty("tarriff_id", -2);
        tariff.addProperty("vehicle_id", -2);
        try {
            // The toast log is reset so the wait sees only a toast from this alert.
            ShadowToast.reset();
            // Position 1 picks the second vehicle type in the list.
            sendAlert(home, lat, lng, 1);
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(home.getString(R.string.try_agin), ShadowToast.getTextOfLatestToast());
            // The progress dialog has been closed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(requestTo("van-alert@example.com"));
        } finally {
            tariff.addProperty("tarriff_id", 2);
            tariff.addProperty("vehicle_id", 2);
        }
    }

    /** A driver whose vehicle type is not in the list is still shown an estimate and can be booked. */
    @Test
    public void aDriverOfAnUnlistedVehicleCanBeBooked() {
        double lat = 13.0, lng = 77.0;
        // No vehicle model has id 99.
        driver("unlisted@example.com", lat + 0.01, lng, "2031/01/01", 1).addProperty("vehicle_id", 99);
        DriverPositionActivityNew drivers = bookNow(home("passenger@example.com", "secret1", lat, lng, "Market Road"));
        final RideRequestActivity request = rideRequest(drivers, drivers.map.getMarkers().get(1), new LatLng(lat + 0.045, lng), "Station");
        // A driver without a package gets the no-package label.
        assertEquals("Selected Package : No Package Selected", text(request, R.id.selectedPackage));
        click(request, R.id.confirm_ride);
        TestSupport.idleUntil(() -> requestTo("unlisted@example.com") != null);
        // The vehicle id is sent unchanged, even though it is not listed.
        assertEquals("99", requestTo("unlisted@example.com").get("vehicle_id").getAsString());
    }

    @Test
    public void blockedPassengerGetsTheBlockedDialogAndSendsNothing() {
        // comm_block "1" marks this passenger as blocked.
        passenger("blocked@example.com", "secret9", "1", "");
        driver("blocked-driver@example.com", 9.001, 79.0, "2031/01/01", 1);
        PassengerSplashActivity home = home("blocked@example.com", "secret9", 9.0, 79.0, "Harbour Road");
        click(home, R.id.imgSendAlertDriver);
        // The alert is stopped at once by the Blocked dialog.
        assertEquals("Blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        DriverPositionActivityNew drivers = bookNow(home);
        RideRequestActivity request = rideRequest(drivers, drivers.map.getMarkers().get(1), new LatLng(9.02, 79.0), "Fort");
        // The dialog log is reset so the check below sees only the dialog opened by the confirm
        // click.
        ShadowAlertDialog.reset();
        click(request, R.id.confirm_ride);
        assertEquals("Blocked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(requestTo("blocked-driver@example.com"));
        // The request screen stays open after the refusal.
        assertFalse(request.isFinishing());
    }
}
