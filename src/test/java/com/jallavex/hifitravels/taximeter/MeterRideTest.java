/*
 * Robolectric tests that drive HomeActivity's taxi meter against the in-process stub server. Each
 * test seeds the stub store with rides, tariffs, vehicle models or drivers, then logs in through
 * TestSupport. open() builds and starts by hand the tracking and updater services the activity
 * asks for. The tests click views, answer dialogs, feed GPS fixes and advance the main looper,
 * then assert on three things: the ride kept in PrefUtils, the view texts, and the server's ride
 * row. The fields lat and fixTime carry over between moveNorth calls, so each fix continues from
 * the previous one. Most tests feed a first fix with moveNorth(0) before startRide, which gives
 * the pickup location the server records.
 */
package com.jallavex.hifitravels.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.server.StubServer;
import com.jallavex.hifitravels.taximeter.api.EditAllLocationUpdateTask;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.services.LocationUpdaterService;
import com.jallavex.hifitravels.taximeter.services.TrackingLocationService;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The taxi meter, from the driver's login: restore, start, waiting, live meter, stop, and a metered ride. */
@RunWith(RobolectricTestRunner.class)
public class MeterRideTest {

    Application app;
    HomeActivity home;
    /**
     * Set only by open(), and stays null in tests that never call it; tearDown checks for that.
     */
    ServiceController<TrackingLocationService> tracking;
    ServiceController<LocationUpdaterService> updater;
    /**
     * The current latitude of the simulated device; each moveNorth adds to it, while longitude
     * stays at 79.85. So a ride started after moveNorth(0) records its pickup as "6.9,79.85".
     */
    double lat = 6.90;
    /**
     * Seeded from the wall clock. moveNorth adds 1000 ms before each fix, so successive fixes
     * carry times one second apart.
     */
    long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Set up before anything below reads or changes StubServer.store.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Granting fine location up front keeps the meter's location requests from failing
        // Android's runtime permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the network provider is switched on here. moveNorth delivers its fixes as
        // GPS-provider locations through simulateLocation.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the seeded driver starts without an open ride
        for (JsonObject ride : StubServer.store.all("rides", "user_id", "2")) ride.addProperty("status", 1);
    }

    @After
    public void tearDown() {
        // Destroyed only if open() started them. A test that destroys the updater itself sets the
        // field to null, so it is not destroyed twice.
        if (updater != null) updater.destroy();
        if (tracking != null) tracking.destroy();
    }

    /** Logs in, opens the meter and starts the meter services it asks for once the active-ride check is done. */
    void open(String email) {
        // setup() takes the activity through create, start and resume with the login intent, and
        // that is where it queues the meter services.
        home = Robolectric.buildActivity(HomeActivity.class, TestSupport.login(email, "secret2")).setup().get();
        // Robolectric records started services but does not run them. This loop drains the queue,
        // builds and starts each tracking or updater service, and ignores any other service it
        // finds.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(TrackingLocationService.class.getName())) {
                // startCommand(0, 1) passes no flags and start id 1, as the first start of a
                // service would receive.
                tracking = Robolectric.buildService(TrackingLocationService.class, i).create().startCommand(0, 1);
            } else if (i.getComponent().getClassName().equals(LocationUpdaterService.class.getName())) {
                updater = Robolectric.buildService(LocationUpdaterService.class, i).create().startCommand(0, 1);
            }
        }
        // The vehicle id is read from the logged-in user's stored record, through the app's
        // vehical_id spelling.
        final int vehicle = PrefUtils.getCurrentUser(home).getVehical_id();
        // Returns only once a ride record is stored and the vehicle model for that id is loaded,
        // so the tests start from a settled meter.
        TestSupport.idleUntil(() -> ride() != null && Configs.getVehicleModelById(vehicle) != null);
    }

    RideDataModel ride() {
        // Reads the stored ride again on every call. A test that changes the returned object must
        // write it back with setCurrentRideData before the app sees the change.
        return PrefUtils.getCurrentRideData(app);
    }

    String text(int id) {
        // Throws a ClassCastException if the view is not a TextView; the meter's buttons used here
        // pass because buttons are TextViews.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    void click(int id) {
        home.findViewById(id).performClick();
        // Running the main looper after the click lets the work the click posts finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the meter's loops for this many seconds. */
    void tick(int seconds) {
        // idleFor advances the looper clock, so delayed runnables due within these seconds fire in
        // order, including the meter's repeating timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestSupport.idleUntil(() -> true);
    }

    /** A GPS fix this many degrees north of the last one, a second later. */
    void moveNorth(double degrees) {
        // A step of 0.002 degrees of latitude is roughly 221 m on the ground. The live-meter test
        // checks the measured step against the range 200 to 240 m.
        lat += degrees;
        fixTime += 1000;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(79.85);
        // An accuracy of 5 m is a tight fix.
        l.setAccuracy(5);
        l.setTime(fixTime);
        // Stamps the fix with the current elapsed-realtime clock as well as the wall-clock time
        // set above.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // One second on the looper lets the services take in the fix before the caller asserts.
        tick(1);
    }

    /** The showing dialog that holds this text. */
    Dialog dialogWith(final String text) {
        // Only the latest dialog is checked. A matching dialog that is still showing underneath a
        // newer one is not found, and the wait goes on.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    void press(String dialogText, String button) {
        // Finds the button by its exact label inside the dialog that shows dialogText, then runs
        // the main looper so the click's effects land.
        find(dialogWith(dialogText).getWindow().getDecorView(), button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose whole text
     * equals text, or null when none matches. For example, "Yes" matches a "Yes" button but not
     * "Yes please".
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Start, Yes, and the discount dialog's button where the vehicle has a discount; waits for the ride id. */
    void startRide() {
        click(R.id.circularStart);
        press("Do you want to START a New Ride?", "Yes");
        // After Yes, either the ride gets its id at once, or a discount dialog with btnStartRide
        // opens first. The wait ends on whichever comes first.
        TestSupport.idleUntil(() -> ride().getRide_id() != 0 || ShadowDialog.getLatestDialog().findViewById(R.id.btnStartRide) != null);
        // The discount dialog's Start button is clicked only when no ride id has arrived yet. The
        // pre-set discount is accepted as shown.
        if (ride().getRide_id() == 0) ShadowDialog.getLatestDialog().findViewById(R.id.btnStartRide).performClick();
        TestSupport.idleUntil(() -> ride().getRide_id() != 0);
        tick(1);
    }

    void stopRide() {
        click(R.id.circularStart);
        // The same circularStart button stops a running ride, so a ride must be running for this
        // confirmation to appear.
        press("Do you want to STOP the Current Ride?", "Yes");
    }

    JsonObject serverRide() {
        // The store hands back its own object, not a copy. A test can keep the result and see
        // later server writes in it, or change it to change what the app reads next.
        return StubServer.store.find("rides", "ride_id", String.valueOf(ride().getRide_id()));
    }

    static JsonObject insert(String table, String idField, String json) {
        // Gson's JsonParser reads leniently, so the single-quoted JSON in these tests parses. The
        // returned object carries the id the store assigned under idField.
        return StubServer.store.insert(table, idField, JsonParser.parseString(json).getAsJsonObject());
    }

    /** A new driver whose vehicle type is priced by a new tariff. */
    static String driverWithTariff(String tariff, String vehicle) {
        // The id field is spelled tarriff_id, as the stub store keys tariffs.
        JsonObject t = insert("tariffs", "tarriff_id", tariff);
        JsonObject v = insert("vehicle_models", "id", vehicle);
        // Links the new vehicle model to the new tariff, so a driver on this vehicle is priced by
        // it.
        v.addProperty("tariff_id", t.get("tarriff_id").getAsInt());
        return driverWithVehicle(v.get("id").getAsInt());
    }

    static String driverWithVehicle(int vehicleId) {
        // deepCopy keeps the seeded driver unchanged, and the nanoTime email makes each new
        // driver's login unique.
        JsonObject driver = StubServer.store.find("users", "email", "driver@example.com").deepCopy();
        String email = "meter" + System.nanoTime() + "@example.com";
        driver.addProperty("email", email);
        driver.addProperty("vehicle_id", vehicleId);
        // Both spellings are set, because open() reads the user's vehicle through getVehical_id.
        driver.addProperty("vehical_id", vehicleId);
        StubServer.store.insert("users", "id", driver);
        return email;
    }

    static JsonObject activeRide(String userId, String code, String distance, String waiting) {
        // Status 0 marks the ride as open, unlike the status 1 that setUp writes to the seeded
        // rides. The arguments are pasted into the JSON text unescaped, so they must not contain
        // single quotes.
        return insert("rides", "ride_id", "{'user_id':'" + userId + "','ride_code':'" + code + "','tariff_id':1,'status':0,"
                + "'distance':'" + distance + "','waiting_time':'" + waiting + "','start_time':'" + Configs.getCurrentDateAndTime()
                + "','is_waiting':'false','lat_long':{'data':[]},'log':''}");
    }

    /** A ride this device kept from its last session. */
    void keptRide(String waiting) {
        RideDataModel kept = new RideDataModel();
        // Only distance and waiting time are filled in; every other field keeps the model's
        // defaults.
        kept.setDistance("0");
        kept.setWaiting_time(waiting);
        PrefUtils.setCurrentRideData(kept, app);
    }

    @Test
    public void opensOnTheActiveRideWithTheServersLongerWaiting() {
        // the server has no distance yet but a longer waiting time (that used to be skipped)
        JsonObject server = activeRide("2", "HF-RESTORE1", "", "600");
        // The device keeps 120 seconds of waiting while the server holds 600, so the larger server
        // value must win.
        keptRide("120");
        open("driver@example.com");
        TestSupport.idleUntil(() -> PrefUtils.getCurrentTarriff(app) != null);
        tick(1);
        assertEquals(server.get("ride_id").getAsInt(), ride().getRide_id());
        assertEquals("600", ride().getWaiting_time());
        assertEquals("HF-RESTORE1", text(R.id.txtRideCode));
        // 600 seconds shows as 00:10:00, that is, 10 minutes in hours:minutes:seconds.
        assertEquals("00:10:00", text(R.id.txtWaitingTimeMinutes));
        // activeRide stores tariff 1, and its fetched name is Car standard.
        assertEquals("Car standard", PrefUtils.getCurrentTarriff(app).getTariff_name());
        assertEquals("Stop", text(R.id.circularStart));
        assertEquals("Start waiting", text(R.id.circularWaiting));
    }

    @Test
    public void severalActiveRidesAreChosenFromAList() {
        activeRide("2", "HF-CHOOSE01", "1500", "60");
        JsonObject second = activeRide("2", "HF-CHOOSE02", "", "300");
        keptRide("0");
        open("driver@example.com");
        // The chooser shows each ride as its code followed by its distance and "/m". The empty
        // distance of the second ride therefore reads "HF-CHOOSE02 (/m)".
        Dialog chooser = dialogWith("HF-CHOOSE02 (/m)");
        ListView list = ((android.support.v7.app.AlertDialog) chooser).getListView();
        // Position 1 picks the second ride, which assumes the list keeps the store's insertion
        // order.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestSupport.idleUntil(() -> ride().getRide_id() == second.get("ride_id").getAsInt());
        tick(1);
        assertEquals("300", ride().getWaiting_time());
        assertEquals("HF-CHOOSE02", text(R.id.txtRideCode));
        assertEquals("Stop", text(R.id.circularStart));
        // the ride goes on not waiting, so no waiting period is open
        assertFalse(String.valueOf(MyJSON.getWaitingTimeData(app)).contains("\"stop\":\"\""));
    }

    @Test
    public void theChosenRideIsKeptWhenNoneWasStored() {
        activeRide("2", "HF-PICK0001", "1500", "60");
        JsonObject second = activeRide("2", "HF-PICK0002", "700", "300");
        // The activity is built without open(), so no meter services are started and no ride was
        // kept on the device beforehand.
        home = Robolectric.buildActivity(HomeActivity.class, TestSupport.login("driver@example.com", "secret2")).setup().get();
        ListView list = ((android.support.v7.app.AlertDialog) dialogWith("HF-PICK0002 (700/m)")).getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestSupport.idleUntil(() -> ride() != null && ride().getRide_id() != 0);
        assertEquals(second.get("ride_id").getAsInt(), ride().getRide_id());
        assertEquals("HF-PICK0002", ride().getRide_code());
        // The chosen ride's tariff_id of 1 comes from activeRide's JSON.
        assertEquals(1, ride().getTariff_id());
        // the chosen ride's tariff is fetched and stored
        TestSupport.idleUntil(() -> PrefUtils.getCurrentTarriff(app) != null);
        assertEquals("Car standard", PrefUtils.getCurrentTarriff(app).getTariff_name());
    }

    @Test
    public void aFailedActiveRideCheckKeepsTheStoredRide() throws IOException {
        keptRide("120");
        RideDataModel kept = ride();
        kept.setRide_id(77);
        kept.setDistance("3200");
        PrefUtils.setCurrentRideData(kept, app);
        Intent next = TestSupport.login("driver@example.com", "secret2");
        // the network drops every connection: requests go through a proxy that closes them unanswered
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) dropping.accept().close();
            } catch (IOException closed) {
            }
        }).start();
        // The default ProxySelector is global to the JVM, so it is saved here and put back in
        // finally; otherwise it would cut off later tests.
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Every URI, the stub server's included, is routed through the dropping socket.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, dropping.getLocalSocketAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            // The dialog showing right after setup is the one the active-ride check shows. The
            // wait ends once it is gone and one more wall-clock second has passed, so late failure
            // callbacks have landed.
            Dialog wait = ShadowDialog.getLatestDialog();
            long settled = System.currentTimeMillis() + 1000;
            TestSupport.idleUntil(() -> !wait.isShowing() && System.currentTimeMillis() > settled);
        } finally {
            ProxySelector.setDefault(network);
            dropping.close();
        }
        // The stored ride 77 with 3200 m must survive a check that never got an answer.
        assertEquals(77, ride().getRide_id());
        assertEquals("3200", ride().getDistance());
        assertEquals("Stop", text(R.id.circularStart));
    }

    @Test
    public void startPicksTheVehiclesTariffAndStoresTheNewRide() {
        open("driver@example.com");
        moveNorth(0);
        startRide();
        assertEquals("Car standard", PrefUtils.getCurrentTarriff(app).getTariff_name());
        JsonObject server = serverRide();
        assertEquals(ride().getRide_code(), server.get("ride_code").getAsString());
        // Ride codes are 11 characters long, the same length as the hand-made codes such as
        // HF-RESTORE1.
        assertEquals(11, ride().getRide_code().length());
        assertEquals("2", server.get("user_id").getAsString());
        assertEquals("1", server.get("tariff_id").getAsString());
        // The seeded driver's vehicle has no discount, so type 0 is sent.
        assertEquals("0", server.get("discount_type").getAsString());
        // The pickup is the moveNorth(0) fix, with 6.90 written as 6.9.
        assertEquals("6.9,79.85", server.get("pick_location").getAsString());
        assertEquals(ride().getRide_code(), text(R.id.txtRideCode));
        assertEquals("Stop", text(R.id.circularStart));
        assertEquals("Start waiting", text(R.id.circularWaiting));
        assertEquals("Manual", text(R.id.txtWaitingMode));
    }

    @Test
    public void aStoppedMeterServiceStopsMeteringTheRide() {
        open("driver@example.com");
        moveNorth(0);
        startRide();
        // Setting the field to null keeps tearDown from destroying the updater again.
        updater.destroy();
        updater = null;
        RideDataModel kept = ride();
        // "-1" is not a price the meter would produce. It must survive two more seconds, which
        // shows nothing is still updating the ride.
        kept.setPrice("-1");
        PrefUtils.setCurrentRideData(kept, app);
        tick(2);
        assertEquals("-1", ride().getPrice());
    }

    @Test
    public void onSitePickupWithoutTariffOpensTheTariffs() {
        open("driver@example.com");
        ((CheckBox) home.findViewById(R.id.chkOnsitePickUp)).setChecked(true);
        click(R.id.circularStart);
        // With on-site pickup checked and no tariff set, Start opens the tariff editor instead of
        // a ride.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AddOrEditTarriff.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefUtils.getOnSitePick(app));
        assertEquals(0, ride().getRide_id());
        assertEquals("Start", text(R.id.circularStart));
    }

    @Test
    public void vehicleDiscountIsLockedInTheDiscountDialog() {
        open(driverWithVehicle(2));
        click(R.id.circularStart);
        press("Do you want to START a New Ride?", "Yes");
        Dialog discount = dialogWith("Start ride");
        Spinner type = (Spinner) discount.findViewById(R.id.spinnerDiscountType);
        EditText amount = (EditText) discount.findViewById(R.id.edtDiscount);
        // Vehicle 2 comes with a discount of its own. The dialog preselects the type at position
        // 2, disables the spinner and fills in 10.0.
        assertEquals(2, type.getSelectedItemPosition());
        assertFalse(type.isEnabled());
        assertEquals("10.0", amount.getText().toString());
        discount.findViewById(R.id.btnStartRide).performClick();
        TestSupport.idleUntil(() -> ride().getRide_id() != 0);
        assertEquals("2", serverRide().get("discount_type").getAsString());
        assertEquals("10.0", serverRide().get("discount_amount").getAsString());
        // Van standard is the tariff of vehicle 2's model.
        assertEquals("Van standard", PrefUtils.getCurrentTarriff(app).getTariff_name());
    }

    @Test
    public void manualWaitingParkAndOnSiteReachTheServer() {
        open("driver@example.com");
        moveNorth(0);
        startRide();
        click(R.id.circularWaiting);
        assertEquals("Stop waiting", text(R.id.circularWaiting));
        assertTrue(PrefUtils.getIsWainting(app));
        ((CheckBox) home.findViewById(R.id.chkOnsitePickUp)).setChecked(true);
        click(R.id.imgParkOnOff);
        assertTrue(PrefUtils.getPark(app));
        // Fifteen seconds is the meter's sync period named in the live-meter test. Within it the
        // waiting, park and on-site states are pushed to the server.
        tick(15);
        TestSupport.idleUntil(() -> "true".equals(serverRide().get("is_waiting").getAsString()));
        // The checked on-site box is sent as "1".
        assertEquals("1", serverRide().get("onsite_value").getAsString());
        click(R.id.circularWaiting);
        assertEquals("Start waiting", text(R.id.circularWaiting));
        assertFalse(PrefUtils.getIsWainting(app));
        // Ending the waiting closes the open period, whose stop value is no longer empty.
        assertTrue(MyJSON.getWaitingTimeData(app).contains("\"stop\":\"2"));
    }

    @Test
    public void autoWaitingFollowsMovementAndPark() {
        // AUTO_WAITING_GAP is a static shared by every test. It is set to 0 here and restored in
        // finally so other tests see the old value.
        long gap = Configs.AUTO_WAITING_GAP;
        Configs.AUTO_WAITING_GAP = 0;
        try {
            open(driverWithTariff("{'user_id':0,'tariff_name':'Auto wait','first_km_distance_block':'1','first_distance_block_price':'50',"
                    + "'additional_distance_price':'40','free_waiting_min':'0','price_per_waiting_min':'60','remarks':'','vehicle_id':0,'waiting_mode':'A'}",
                    "{'name':'Tuk','first_km_block_price':'50','add_km_price':'40','wait_min_price':'60','discount':0,'discount_type':0}"));
            moveNorth(0);
            startRide();
            // The tariff's waiting_mode 'A' shows as Auto.
            assertEquals("Auto", text(R.id.txtWaitingMode));
            tick(2);
            // Two seconds without movement turn waiting on by themselves.
            assertEquals("Stop waiting", text(R.id.circularWaiting));
            moveNorth(0.002);
            // A step of about 221 m ends the automatic waiting.
            assertEquals("Start waiting", text(R.id.circularWaiting));
            click(R.id.imgParkOnOff);
            // With park on, the same movement leaves waiting on.
            moveNorth(0.002);
            assertEquals("Stop waiting", text(R.id.circularWaiting));
        } finally {
            Configs.AUTO_WAITING_GAP = gap;
        }
    }

    @Test
    public void liveMeterFoldsDistanceIntoTheRideAndSyncsEvery15Seconds() {
        open("driver@example.com");
        moveNorth(0);
        startRide();
        moveNorth(0.002);
        // The meter's running distance is held in the LocationData singleton. One 0.002-degree
        // step is about 221 m.
        float metres = LocationData.getInstance().getDistanceInMeter();
        assertTrue(metres > 200 && metres < 240);
        // The ride stores that distance as String.valueOf of the float, for example "221.2".
        assertEquals(String.valueOf(metres), ride().getDistance());
        // The distance shows in kilometres with three decimals, so 221.2 m reads 0.221.
        assertEquals(String.format("%.3f", metres / 1000), text(R.id.txtDistance));
        assertTrue(text(R.id.txtTotalRidePrice).endsWith(" 100.00"));
        // With the ticks since the ride started, these 14 seconds pass the 15-second sync.
        tick(14);
        TestSupport.idleUntil(() -> serverRide().get("distance").getAsDouble() > 0);
        assertEquals(metres, serverRide().get("distance").getAsDouble(), 0.01);
        com.google.gson.JsonArray track = serverRide().getAsJsonObject("lat_long").getAsJsonArray("data");
        // The last point of the server track matches the ride's current location.
        assertEquals(ride().getCurrnt_location(), track.get(track.size() - 1).getAsJsonObject().get("lat_long").getAsString());
        // a longer distance on the server (another device of the driver) is taken over
        serverRide().addProperty("distance", "5000");
        // The next sync reads the server's 5000 and makes it the meter's distance.
        tick(15);
        TestSupport.idleUntil(() -> LocationData.getInstance().getDistanceInMeter() == 5000);
        tick(1);
        // The ride then holds 5000 as the float string "5000.0".
        assertEquals("5000.0", ride().getDistance());
        assertTrue(text(R.id.txtTotalRidePrice).endsWith(" 280.00"));
    }

    @Test
    public void stopTakesTheDiscountOffShowsTheSummaryAndOkResets() {
        open(driverWithVehicle(2));
        moveNorth(0);
        startRide();
        final String code = ride().getRide_code();
        // Vehicle 2 brings a 10% discount to this ride, which never moves.
        stopRide();
        Dialog summary = dialogWith("Summary of the Ride");
        JsonObject server = StubServer.store.find("rides", "ride_code", code);
        assertEquals(1, server.get("status").getAsInt());
        // The total of 150.000 less 10%, that is 15.000, leaves 135.000, which the server stores
        // as the price.
        assertEquals("135.000", server.get("price").getAsString());
        assertEquals("15.000", server.get("discount_amount_value").getAsString());
        // The full log carries a header line framing the ride code in dashes.
        assertTrue(server.get("full_log").getAsString().contains("------------<" + code + ">----------"));
        assertEquals("150.000", ((TextView) summary.findViewById(R.id.txtTotalRidePrice)).getText().toString());
        assertEquals("15.000", ((TextView) summary.findViewById(R.id.txtDicount)).getText().toString());
        assertEquals("135.000", ((TextView) summary.findViewById(R.id.txtNetCost)).getText().toString());
        assertEquals("Discount(10.0%)", ((TextView) summary.findViewById(R.id.txtDiscountType)).getText().toString());
        // The main button is back on Start while the summary still shows.
        assertEquals("Start", text(R.id.circularStart));
        press("Summary of the Ride", "Ok");
        // Ok clears the ride id to 0 and resets the waiting time and distance displays.
        assertEquals(0, ride().getRide_id());
        assertEquals("00:00:00", text(R.id.txtWaitingTimeMinutes));
        assertEquals("0.000", text(R.id.txtDistance));
    }

    @Test
    public void percentDiscountReachesTheServerWithADecimalPoint() {
        open(driverWithVehicle(2));
        moveNorth(0);
        startRide();
        JsonObject server = serverRide();
        RideDataModel closed = ride();
        // Status 1 and a grand total of 150.000 make the update task send the ride as closed, with
        // the discount worked out from that total.
        closed.setStatus(1);
        closed.setTempGrandToatal("150.000");
        PrefUtils.setCurrentRideData(closed, app);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The server must still receive 15.000
        // with a point, so the value cannot follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            new EditAllLocationUpdateTask(app).execute();
            // server is the store's own object, so its status changes here once the update
            // arrives.
            TestSupport.idleUntil(() -> server.get("status").getAsInt() == 1);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("15.000", server.get("discount_amount_value").getAsString());
    }

    @Test
    public void meteredRideChargesTheTariffForTheRouteAndTheWaiting() throws InterruptedException {
        open(driverWithTariff("{'user_id':0,'tariff_name':'Metered','first_km_distance_block':'1','first_distance_block_price':'50',"
                + "'additional_distance_price':'40','free_waiting_min':'0','price_per_waiting_min':'60','remarks':'','vehicle_id':0,'waiting_mode':'M'}",
                "{'name':'Cab','first_km_block_price':'50','add_km_price':'40','wait_min_price':'60','discount':0,'discount_type':0}"));
        moveNorth(0);
        startRide();
        float metres = 0;
        // Location.distanceBetween writes its result into step[0].
        float[] step = new float[1];
        for (int i = 0; i < 10; i++) {
            // Measures each step with Android's own formula before the fix is sent, so metres is
            // the sum the meter itself should reach.
            Location.distanceBetween(lat, 79.85, lat + 0.002, 79.85, step);
            metres += step[0];
            moveNorth(0.002);
            // The waiting period comes after the fifth of the ten steps.
            if (i == 4) {
                // waiting for three seconds of the device's clock, from the start of a second
                Thread.sleep(1020 - new Date().getTime() % 1000);
                click(R.id.circularWaiting);
                Thread.sleep(3000);
                tick(1);
                click(R.id.circularWaiting);
            }
        }
        tick(1);
        // The waiting time is counted in whole seconds.
        assertEquals("3", ride().getWaiting_time());
        // 50 for the first km, 40 a km after it, 60 a minute of waiting
        double fare = 50 + ((double) metres / 1000 - 1) * 40 + 3 * 60 / 60.0;
        assertEquals(String.format("%.3f", metres / 1000), text(R.id.txtDistance));
        assertTrue(text(R.id.txtTotalRidePrice).endsWith(String.format(" %.2f", fare)));
        final String code = ride().getRide_code();
        stopRide();
        Dialog summary = dialogWith("Summary of the Ride");
        assertEquals(String.format("%.3f", fare), ((TextView) summary.findViewById(R.id.txtNetCost)).getText().toString());
        // Three seconds of waiting show as 00:00:03.
        assertEquals("00:00:03", ((TextView) summary.findViewById(R.id.txtTotalWaitingMin)).getText().toString());
        JsonObject server = StubServer.store.find("rides", "ride_code", code);
        assertEquals(String.format("%.3f", fare), server.get("price").getAsString());
        // The server's distance agrees with the summed steps to within 1 cm.
        assertEquals(metres, server.get("distance").getAsFloat(), 0.01);
        assertEquals("3", server.get("waiting_time").getAsString());
    }

    /** A chosen discount needs its amount before the ride runs, and comes off on a comma-decimal device. */
    @Test
    public void chosenDiscountNeedsAnAmountAndComesOffInAnyLocale() {
        Locale locale = Locale.getDefault();
        // Set before open() so the whole ride, dialogs included, runs with comma decimals.
        Locale.setDefault(Locale.GERMANY);
        try {
            open(driverWithTariff("{'user_id':0,'tariff_name':'Limo','first_km_distance_block':'1','first_distance_block_price':'50',"
                    + "'additional_distance_price':'40','free_waiting_min':'0','price_per_waiting_min':'60','remarks':'','vehicle_id':0,'waiting_mode':'M'}",
                    "{'name':'Limo','first_km_block_price':'50','add_km_price':'40','wait_min_price':'60','discount':5,'discount_type':3}"));
            moveNorth(0);
            click(R.id.circularStart);
            press("Do you want to START a New Ride?", "Yes");
            Dialog discount = dialogWith("Start ride");
            ((Spinner) discount.findViewById(R.id.spinnerDiscountType)).setSelection(2);
            // Lets the selection callback run before the amount is cleared, so anything it fills
            // in is overwritten by the blank below.
            shadowOf(Looper.getMainLooper()).idle();
            EditText amount = (EditText) discount.findViewById(R.id.edtDiscount);
            amount.setText("");
            discount.findViewById(R.id.btnStartRide).performClick();
            // With the amount blank, Start leaves the dialog open and no ride begins.
            assertTrue(discount.isShowing());
            assertEquals("Start", text(R.id.circularStart));
            amount.setText("10");
            discount.findViewById(R.id.btnStartRide).performClick();
            TestSupport.idleUntil(() -> ride().getRide_id() != 0);
            stopRide();
            // The ride never moves, so it costs the 50 of the first block. Ten percent off, 5,
            // leaves 45.000, formatted with a point even under the German locale.
            assertEquals("45.000", ((TextView) dialogWith("Summary of the Ride").findViewById(R.id.txtNetCost)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
