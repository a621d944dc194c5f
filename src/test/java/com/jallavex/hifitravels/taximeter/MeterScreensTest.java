/*
 * Robolectric tests that drive the taxi meter's screens against StubServer.store. Each test makes
 * a fresh driver through newDriver or home, puts tariffs, rides or requests straight into the
 * store, then opens screens from the home menu and checks what they show or save. The driver field
 * ties these records to the logged-in user, so home or newDriver must run before ownTariff or
 * ride. The helpers open the next started activity, click and then run the main looper, wait for
 * dialogs by title, walk view trees for text or an EditText, and touch RecyclerView rows with real
 * touch events. meterTick starts LocationUpdaterService once so that the screens showing a ride
 * get refreshed.
 */
package com.jallavex.hifitravels.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.server.StubServer;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.services.LocationUpdaterService;
import com.jallavex.hifitravels.taximeter.services.TrackingLocationService;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The meter's tariffs, ride history, ride by code, navigation, settings and about. */
@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest {

    /**
     * Set by home or newDriver and read by ownTariff and ride for the driver's id, so it holds the
     * driver of the current test only.
     */
    JsonObject driver;

    /**
     * Runs before every test; both location permissions are granted up front, so any code that
     * checks for them finds them held.
     */
    @Before
    public void server() {
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new driver of vehicle 1 in the stand-in's users. */
    JsonObject newDriver(String referredBy) {
        // deepCopy keeps the template user in the store unchanged, and the nanoTime email makes
        // each new driver distinct even when one test calls this twice.
        JsonObject user = StubServer.store.find("users", "email", "driver@example.com").deepCopy();
        user.addProperty("email", "meter" + System.nanoTime() + "@example.com");
        user.addProperty("referred_by", referredBy);
        // The object returned is the stored one with its id filled in, which later reads through
        // driver.get("id").
        return StubServer.store.insert("users", "id", user);
    }

    /** Logs the new driver in and opens the meter home. */
    HomeActivity home(String referredBy) {
        driver = newDriver(referredBy);
        Intent next = TestSupport.login(driver.get("email").getAsString(), "secret2");
        // setup() takes the activity through create, start and resume, so the home is showing when
        // it is returned.
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** The screen the activity started last, opened. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the start
        // after it; the assert fails if the screen started last is another class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static <T extends Activity> T fromMenu(Activity home, int item, Class<T> screen) {
        shadowOf(home).clickMenuItem(item);
        return opened(home, screen);
    }

    static void click(View v) {
        v.performClick();
        // A click may post work to the main looper, and idle() runs all of it before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest dialog to be the one with this title. */
    static Dialog dialogTitled(String title) {
        // The title must end a line in texts(), so "Edit" matches no dialog whose line reads "Edit
        // Success", while a full title like "Edit Success" does.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title + "\n"));
        // Checked again after the wait so that a timeout still fails with an assertion.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title + "\n"));
        return ShadowDialog.getLatestDialog();
    }

    static EditText edit(View v) {
        // Depth-first in child order: the first EditText found wins, and null comes back when the
        // tree has none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Every text shown under v, one a line. */
    static String texts(View v) {
        // Buttons and EditTexts are TextViews too, so their text counts and nothing under them is
        // searched.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    static String message(Dialog d) {
        // Reads the standard message view of an AlertDialog; a dialog without one would give no
        // TextView here.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps (or long-presses) the list row whose view with textId reads text. */
    static void touchRow(RecyclerView list, int textId, String text, boolean longPress) {
        // Rows are bound asynchronously, so the row is polled for before the touch is sent.
        TestSupport.idleUntil(() -> row(list, textId, text) != null);
        View row = row(list, textId, text);
        // The touch lands at the row's centre in list coordinates; a row with left 0 and width
        // 1080 gives x = 540.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for two seconds outlasts the platform's long-press timeout, so the
        // list sees a long press instead of a tap.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // ACTION_UP keeps the same down time so that both events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int textId, String text) {
        // Each call runs 20 ms of the looper, which lets polling through idleUntil advance layout
        // and binding between looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Compares the full text of the textId view in each attached child, so only rows laid
            // out on screen can be found.
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    JsonObject ownTariff(String name) {
        // Copies tariff 1 ("Car standard") so that every price field is filled; the store keys
        // tariffs by "tarriff_id" as spelled.
        JsonObject t = StubServer.store.find("tariffs", "tarriff_id", "1").deepCopy();
        t.addProperty("tariff_name", name);
        // user_id set to the driver and vehicle_id set to 0;
        // longPressEditsOwnTariffButNotTheVehicles shows such a tariff can be edited while tariff
        // 1 cannot.
        t.addProperty("user_id", driver.get("id").getAsInt());
        t.addProperty("vehicle_id", 0);
        return StubServer.store.insert("tariffs", "tarriff_id", t);
    }

    @Test
    public void pickTariffMakesItCurrent() {
        HomeActivity home = home("Other");
        AddOrEditTarriff screen = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(screen.tarriffList, R.id.txtTarriffName, "Car standard", false);
        // Tapping a row stores that tariff as the current one and closes the list.
        assertEquals("Car standard", PrefUtils.getCurrentTarriff(screen).getTariff_name());
        // The stored waiting method reads "M" after the pick.
        assertEquals("M", PrefUtils.getSelectedWaitingMethod(screen));
        assertTrue(screen.isFinishing());
    }

    SelectOrAddTarriff addScreen(HomeActivity home) {
        AddOrEditTarriff list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        // The list screen's add button starts SelectOrAddTarriff, which opened() checks and opens.
        click(list.rippleAddnewTarrif);
        return opened(list, SelectOrAddTarriff.class);
    }

    static void fill(SelectOrAddTarriff s, String name, String km, String price, String addPrice) {
        s.edtTarriifName.setText(name);
        s.spnFirstBlockKm.setText(km);
        s.spnFirstBlockPrice.setText(price);
        s.spnAdditionalDistance.setText(addPrice);
    }

    @Test
    public void addTariffChecksFieldsAndRefusesPastLimit() {
        HomeActivity home = home("Other");
        SelectOrAddTarriff add = addScreen(home);
        // The first save is tried with an empty form, so the name check is the first that fails.
        click(add.rippleAddnewTarrif);
        assertEquals("Enter name", add.edtTarriifName.getError().toString());

        fill(add, "Night", "2", "150", "70");
        click(add.rippleAddnewTarrif);
        Dialog done = dialogTitled("Add Success");
        JsonObject saved = StubServer.store.find("tariffs", "tariff_name", "Night");
        assertEquals(driver.get("id").getAsString(), saved.get("user_id").getAsString());
        // The form has no waiting field, yet the saved tariff has free_waiting_min "0".
        assertEquals("0", saved.get("free_waiting_min").getAsString());
        click(((android.support.v7.app.AlertDialog) done).getButton(Dialog.BUTTON_POSITIVE));
        // Confirming the success dialog goes back to the tariff list.
        assertEquals(AddOrEditTarriff.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // With Night, Day and Airport the driver owns three tariffs, so Fourth would be the fourth
        // and is refused, leaving nothing stored under its name.
        ownTariff("Day");
        ownTariff("Airport");
        add = addScreen(home);
        fill(add, "Fourth", "2", "150", "70");
        click(add.rippleAddnewTarrif);
        assertTrue(texts(dialogTitled("Tariff Limit Exceeded").getWindow().getDecorView()).contains("A driver may keep 3 tariffs"));
        assertNull(StubServer.store.find("tariffs", "tariff_name", "Fourth"));
    }

    /** An empty additional km price is refused like its siblings. */
    @Test
    public void emptyAdditionalKmPriceIsRefused() {
        SelectOrAddTarriff add = addScreen(home("Other"));
        // A single space stands for the additional price, and it is refused just as an empty field
        // would be.
        fill(add, "No extra", "2", "150", " ");
        click(add.rippleAddnewTarrif);
        assertEquals("Please enter additional distance block Price", add.spnAdditionalDistance.getError().toString());
        // Runs half a second of the looper so that any save request would have reached the store
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(StubServer.store.find("tariffs", "tariff_name", "No extra"));
    }

    @Test
    public void longPressEditsOwnTariffButNotTheVehicles() {
        HomeActivity home = home("Other");
        JsonObject mine = ownTariff("Weekend");
        AddOrEditTarriff list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(list.tarriffList, R.id.txtTarriffName, "Weekend", true);
        SelectOrAddTarriff edit = opened(list, SelectOrAddTarriff.class);
        assertEquals("Edit Tariff", edit.txtTitleAddOrEdit.getText().toString());
        // Shows 60, the additional price copied from tariff 1 into the driver's own tariff.
        assertEquals("60", edit.spnAdditionalDistance.getText().toString());
        edit.spnAdditionalDistance.setText("65");
        click(edit.rippleAddnewTarrif);
        dialogTitled("Edit Success");
        // mine is the object the store holds, so the saved edit shows on it directly.
        assertEquals("65", mine.get("additional_distance_price").getAsString());

        list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        // Tariff 1 has no user_id of this driver, so its save is blocked with the admin message.
        touchRow(list.tarriffList, R.id.txtTarriffName, "Car standard", true);
        edit = opened(list, SelectOrAddTarriff.class);
        click(edit.rippleAddnewTarrif);
        assertEquals("You are NOT ALLOWED to edit this tariff. Pls contact Admin.", message(dialogTitled("Blocked Update")));
    }

    @Test
    public void driverReferredByHifitravelsCannotEdit() {
        // With this referred_by value even the driver's own tariff is blocked.
        HomeActivity home = home("HiFiTravels");
        JsonObject mine = ownTariff("Mine");
        AddOrEditTarriff list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(list.tarriffList, R.id.txtTarriffName, "Mine", true);
        SelectOrAddTarriff edit = opened(list, SelectOrAddTarriff.class);
        edit.spnFirstBlockPrice.setText("1");
        click(edit.rippleAddnewTarrif);
        assertTrue(message(dialogTitled("Blocked Update")).contains("Admin Office"));
        // The first block price keeps tariff 1's 100, so the blocked save changed nothing in the
        // store.
        assertEquals("100", mine.get("first_distance_block_price").getAsString());
    }

    /** A ride of the driver in the stand-in's rides: 2.5 km on tariff 1 ("Car standard"). */
    JsonObject ride(int status) {
        JsonObject ride = new JsonObject();
        ride.addProperty("user_id", driver.get("id").getAsString());
        ride.addProperty("tariff_id", "1");
        ride.addProperty("distance", "2500");
        ride.addProperty("waiting_time", "0");
        ride.addProperty("start_time", "2024-05-01 08:00:00");
        // Status 0 leaves stop_time empty, so the ride is still running; any other status gives it
        // a stop time.
        ride.addProperty("stop_time", status == 0 ? "" : "2024-05-01 08:20:00");
        ride.addProperty("price", "130");
        ride.addProperty("discount_amount_value", "0");
        ride.addProperty("is_waiting", "false");
        ride.addProperty("currency_symbole", "Rs");
        ride.addProperty("status", status);
        JsonObject track = new JsonObject();
        // lat_long holds an empty "data" array: a track with no points yet.
        track.add("data", new JsonArray());
        ride.add("lat_long", track);
        // insert fills in ride_id on this same object.
        StubServer.store.insert("rides", "ride_id", ride);
        // The code is made after the insert because it needs that id: "HF" plus the id padded to
        // nine digits, so id 42 gives "HF000000042".
        ride.addProperty("ride_code", String.format("HF%09d", ride.get("ride_id").getAsInt()));
        return ride;
    }

    /** One start of the meter's service (as HomeActivity and ViewRide start it): its one-second update runs. */
    static void meterTick() {
        // Each call builds a new service and runs onStartCommand once, then idle() runs whatever
        // it posted to the main looper.
        Robolectric.buildService(LocationUpdaterService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyOpensRideWithItsTariff() {
        HomeActivity home = home("Other");
        String code = ride(1).get("ride_code").getAsString();
        RideHistory history = fromMenu(home, R.id.home_action_history, RideHistory.class);
        // The row is matched by ride code, since the history lists every ride of the driver.
        touchRow(history.ridelistRecyclerView, R.id.txtRideCode, code, false);
        ViewRideInDetailActivity detail = opened(history, ViewRideInDetailActivity.class);
        TestSupport.idleUntil(() -> "Car standard".equals(detail.txtTarriffName.getText().toString()));
        assertEquals(code, detail.txtRideCode.getText().toString());
        // The distance of 2500 m is shown in km with three decimals, 2.500.
        assertEquals("2.500", detail.txtDistamceKm.getText().toString());
        // The stored price 130 is shown with two decimals.
        assertEquals("130.00", detail.txtDistamcePrice.getText().toString());
        // totalPrice shows the ride's currency_symbole and not a number.
        assertEquals("Rs", detail.totalPrice.getText().toString());
    }

    /** A tariff saved with empty waiting fields still shows the ride's prices and currency. */
    @Test
    public void tariffWithEmptyWaitingFieldsStillShowsPrices() {
        HomeActivity home = home("Other");
        JsonObject tariff = ownTariff("No waiting");
        // The waiting fields are set to empty strings after insert, on the stored tariff itself.
        tariff.addProperty("free_waiting_min", "");
        tariff.addProperty("price_per_waiting_min", "");
        JsonObject done = ride(1), running = ride(0);
        // Both rides are moved onto the new tariff after they are stored, through the stored
        // objects.
        done.addProperty("tariff_id", tariff.get("tarriff_id").getAsString());
        running.addProperty("tariff_id", tariff.get("tarriff_id").getAsString());
        RideHistory history = fromMenu(home, R.id.home_action_history, RideHistory.class);
        touchRow(history.ridelistRecyclerView, R.id.txtRideCode, done.get("ride_code").getAsString(), false);
        ViewRideInDetailActivity detail = opened(history, ViewRideInDetailActivity.class);
        TestSupport.idleUntil(() -> "No waiting".equals(detail.txtTarriffName.getText().toString()));
        assertEquals("130.00", detail.txtDistamcePrice.getText().toString());
        assertEquals("Rs", detail.totalPrice.getText().toString());

        MeterLoginActivity meter = fromMenu(home, R.id.home_action_ride_code, MeterLoginActivity.class);
        meter.edtRideCode.setText(running.get("ride_code").getAsString());
        click(meter.btnViewRide);
        // The ride code screen closes once it has started ViewRide.
        TestSupport.idleUntil(() -> meter.isFinishing());
        ActivityController<ViewRide> view = Robolectric.buildActivity(ViewRide.class, shadowOf(meter).getNextStartedActivity()).setup();
        // Waits until the running ride's tariff has been stored as the current one before the
        // meter update runs.
        TestSupport.idleUntil(() -> PrefUtils.getCurrentTarriff(meter) != null
                && "No waiting".equals(PrefUtils.getCurrentTarriff(meter).getTariff_name()));
        // This update must reach the price view with a tariff whose waiting fields are empty.
        meterTick();
        TextView price = view.get().findViewById(R.id.txtDistamcePrice);
        TestSupport.idleUntil(() -> "130.00".equals(price.getText().toString()));
        assertEquals("130.00", price.getText().toString());
        // The total shows the currency symbol stored in preferences.
        assertEquals(PrefUtils.getCurrencySymbol(meter), ((TextView) view.get().findViewById(R.id.totalPrice)).getText().toString());
        // Destroying the view ends it before the next test.
        view.pause().stop().destroy();
    }

    @Test
    public void rideByCodeOpensViewRideAndUnknownCodeIsRefused() {
        HomeActivity home = home("Other");
        String code = ride(0).get("ride_code").getAsString();
        MeterLoginActivity meter = fromMenu(home, R.id.home_action_ride_code, MeterLoginActivity.class);
        // No ride in the store has this code.
        meter.edtRideCode.setText("HF999999999");
        click(meter.btnViewRide);
        assertEquals("No ride with this code", message(dialogTitled("Ride Error")));

        meter.edtRideCode.setText(code);
        click(meter.btnViewRide);
        TestSupport.idleUntil(() -> meter.isFinishing());
        ActivityController<ViewRide> view = Robolectric.buildActivity(ViewRide.class,
                shadowOf(meter).getNextStartedActivity()).setup();
        meterTick(); // the service ViewRide starts refreshes it, whether or not the tariff came in before it opened
        TestSupport.idleUntil(() -> "Car standard".equals(((TextView) view.get().findViewById(R.id.txtTarriffName)).getText().toString()));
        assertEquals(code, ((TextView) view.get().findViewById(R.id.txtRideCode)).getText().toString());
        assertEquals("2.500", ((TextView) view.get().findViewById(R.id.txtDistamceKm)).getText().toString());

        // once the ride view closes, the meter's one-second update runs again; a refresh sent while
        // the view was open may still land and store the server's ride, so the update is repeated
        view.pause().stop().destroy();
        // The meter's distance is set to 4000 m, which the update should store as the current
        // ride's distance.
        LocationData.getInstance().setDistance(4000f);
        TestSupport.idleUntil(() -> {
            meterTick();
            // The float 4000f comes back as the string "4000.0"; each poll runs a new tick until
            // it does.
            return "4000.0".equals(PrefUtils.getCurrentRideData(meter).getDistance());
        });
        assertEquals("4000.0", PrefUtils.getCurrentRideData(meter).getDistance());
    }

    @Test
    public void rideByCodeWithoutATrackOpensAndFollowsTheServer() {
        HomeActivity home = home("Other");
        JsonObject ride = ride(0);
        // The ride has no lat_long at all, which must still open.
        ride.remove("lat_long");
        MeterLoginActivity meter = fromMenu(home, R.id.home_action_ride_code, MeterLoginActivity.class);
        meter.edtRideCode.setText(ride.get("ride_code").getAsString());
        click(meter.btnViewRide);
        TestSupport.idleUntil(() -> meter.isFinishing());
        assertTrue(meter.isFinishing());
        ActivityController<ViewRide> view = Robolectric.buildActivity(ViewRide.class,
                shadowOf(meter).getNextStartedActivity()).setup();
        TextView km = (TextView) view.get().findViewById(R.id.txtDistamceKm);
        TestSupport.idleUntil(() -> "2.500".equals(km.getText().toString()));
        // the ride screen's service asks the server for the ride again
        ride.addProperty("distance", "4200");
        // The controller is kept so that the service can be destroyed after the check.
        ServiceController<LocationUpdaterService> service = Robolectric.buildService(LocationUpdaterService.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> "4.200".equals(km.getText().toString()));
        service.destroy();
        view.pause().stop().destroy();
        assertEquals("4.200", km.getText().toString());
    }

    @Test
    public void navigationOpensMapsWithTheAcceptedRequest() {
        HomeActivity home = home("Other");
        // Two requests for this driver, one with accept "0" and one with "1"; only the accepted
        // one's drop location should be used.
        for (String accept : new String[]{"0", "1"}) {
            JsonObject request = new JsonObject();
            request.addProperty("driver_id", driver.get("id").getAsString());
            request.addProperty("sender_id", "1");
            request.addProperty("package_id", "0");
            request.addProperty("accept", accept);
            request.addProperty("droplocation", accept.equals("1") ? "Galle Face, Colombo" : "Kandy");
            request.addProperty("latitude", "6.9147");
            request.addProperty("longitude", "79.8730");
            StubServer.store.insert("requests", "id", request);
        }
        // The tracking service runs first so that the simulated fix below reaches it.
        Robolectric.buildService(TrackingLocationService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(6.9);
        fix.setLongitude(79.85);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the posted location delivery before the map opens.
        shadowOf(Looper.getMainLooper()).idle();

        MapActivity map = fromMenu(home, R.id.home_action_navigation, MapActivity.class);
        click(map.imgVoiceNavigation);
        TestSupport.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // saddr is the simulated fix; daddr is the accepted request's drop location, URL-encoded
        // with spaces as %20.
        assertEquals("http://maps.google.com/maps?saddr=6.9,79.85&daddr=Galle%20Face,%20Colombo", maps.getDataString());

        click(map.imgPickVoiceNavigation);
        TestSupport.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        // The pick-up button navigates to the request's own latitude and longitude.
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().endsWith("&daddr=6.9147,79.8730"));

        // with no accepted request left, the old destination is not reused
        StubServer.store.find("requests", "droplocation", "Galle Face, Colombo").addProperty("accept", "0");
        click(map.imgVoiceNavigation);
        TestSupport.idleUntil(() -> shadowOf(map).peekNextStartedActivity() != null);
        // Once no request is accepted, daddr is no longer the earlier drop location.
        assertTrue(shadowOf(map).getNextStartedActivity().getDataString().endsWith("&daddr=6.928740,79.843240"));
    }

    @Test
    public void mapTypeFromTheMenu() {
        MapActivity map = fromMenu(home("Other"), R.id.home_action_navigation, MapActivity.class);
        shadowOf(map).clickMenuItem(R.id.map_action_satellite);
        // A one-slot array lets the lambda hand the map back to the test.
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapContainer)
                .getChildFragmentManager().findFragmentById(R.id.customMapHolder)).getMapAsync(m -> shown[0] = m);
        // getMapAsync calls back through the main looper, so it runs here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, shown[0].getMapType());
    }

    @Test
    public void settingsAllowManualWaitingOnly() {
        SettingActivity settings = fromMenu(home("Other"), R.id.home_action_settings, SettingActivity.class);
        // Manual waiting is checked and the auto option is disabled.
        assertTrue(settings.radioManualWaiting.isChecked());
        assertFalse(settings.radioAuto.isEnabled());
    }

    /** A recreated settings screen, e.g. rotated, shows its preference list once. */
    @Test
    public void recreatedSettingsShowTheListOnce() {
        // recreate() destroys the activity and builds a new one in the same controller.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A single child means the preference list was added once and not again on recreation.
        assertEquals(1, ((ViewGroup) settings.get().findViewById(R.id.settingContainer)).getChildCount());
    }

    /** Picks a row of the settings' currency list. */
    static void pickCurrency(ListView prefs, int row) {
        // Position 0 of the preference list is clicked, which opens the currency choice dialog.
        prefs.performItemClick(null, 0, 0);
        Dialog list = ShadowDialog.getLatestDialog();
        // Picks the row at that index in the dialog's list.
        shadowOf((android.app.AlertDialog) list).clickOnItem(row);
        list.dismiss(); // the list closes itself through a post to its window, which Robolectric doesn't run
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customCurrencyShowsOnTheMeter() {
        driver = newDriver("Other");
        // The running ride is stored before login, so the home has a fare to show.
        ride(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                TestSupport.login(driver.get("email").getAsString(), "secret2")).setup().get();
        TextView fare = home.findViewById(R.id.txtTotalRidePrice);
        // Waits for the fare to show, which ends in ".00".
        TestSupport.idleUntil(() -> fare.getText().toString().endsWith(".00"));

        SettingActivity settings = fromMenu(home, R.id.home_action_settings, SettingActivity.class);
        ListView prefs = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingContainer))
                .getView().findViewById(android.R.id.list);
        pickCurrency(prefs, 1);
        // Row 1 stores the euro sign as the currency symbol.
        assertEquals("\u20ac", PrefUtils.getCurrencySymbol(home));
        // Row 4 opens the dialog for a custom currency.
        pickCurrency(prefs, 4);
        Dialog custom = dialogTitled("Add Custom currency");
        edit(custom.getWindow().getDecorView()).setText("AED");
        click(((android.support.v7.app.AlertDialog) custom).getButton(Dialog.BUTTON_POSITIVE));
        // One tick of the meter redraws the fare with the new symbol.
        meterTick();
        // The fare text is passed as the failure message, so a wrong prefix shows what was there.
        assertTrue(fare.getText().toString(), fare.getText().toString().startsWith("AED "));
    }

    @Test
    public void aboutShowsTheCompanyName() {
        HomeActivity home = home("Other");
        shadowOf(home).clickMenuItem(R.id.home_action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The About item opens an AboutDialog and no new activity.
        assertTrue(about instanceof AboutDialog);
        assertEquals("HiFi Travels (Pvt) Ltd", ((TextView) about.findViewById(R.id.txtCompanyName)).getText().toString());
    }
}
