package com.jallavex.hifitravels.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.server.StubServer;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The meter's tariffs, ride history, ride by code, navigation, settings and about (issue 7; slips 9.2, 9.5). */
@RunWith(RobolectricTestRunner.class)
public class MeterScreensTest {

    JsonObject driver;

    @Before
    public void server() {
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A new driver of vehicle 1 in the stand-in's users. */
    JsonObject newDriver(String referredBy) {
        JsonObject user = StubServer.store.find("users", "email", "driver@example.com").deepCopy();
        user.addProperty("email", "meter" + System.nanoTime() + "@example.com");
        user.addProperty("referred_by", referredBy);
        return StubServer.store.insert("users", "id", user);
    }

    /** Logs the new driver in and opens the meter home. */
    HomeActivity home(String referredBy) {
        driver = newDriver(referredBy);
        Intent next = TestSupport.login(driver.get("email").getAsString(), "secret2");
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** The screen the activity started last, opened. */
    static <T extends Activity> T opened(Activity from, Class<T> screen) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the latest dialog to be the one with this title. */
    static Dialog dialogTitled(String title) {
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title + "\n"));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title + "\n"));
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown under v, one a line. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps (or long-presses) the list row whose view with textId reads text. */
    static void touchRow(RecyclerView list, int textId, String text, boolean longPress) {
        TestSupport.idleUntil(() -> row(list, textId, text) != null);
        View row = row(list, textId, text);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int textId, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    JsonObject ownTariff(String name) {
        JsonObject t = StubServer.store.find("tariffs", "tarriff_id", "1").deepCopy();
        t.addProperty("tariff_name", name);
        t.addProperty("user_id", driver.get("id").getAsInt());
        t.addProperty("vehicle_id", 0);
        return StubServer.store.insert("tariffs", "tarriff_id", t);
    }

    @Test
    public void pickTariffMakesItCurrent() {
        HomeActivity home = home("Other");
        AddOrEditTarriff screen = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(screen.tarriffList, R.id.txtTarriffName, "Car standard", false);
        assertEquals("Car standard", PrefUtils.getCurrentTarriff(screen).getTariff_name());
        assertEquals("M", PrefUtils.getSelectedWaitingMethod(screen));
        assertTrue(screen.isFinishing());
    }

    SelectOrAddTarriff addScreen(HomeActivity home) {
        AddOrEditTarriff list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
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
        click(add.rippleAddnewTarrif);
        assertEquals("Enter name", add.edtTarriifName.getError().toString());

        fill(add, "Night", "2", "150", "70");
        click(add.rippleAddnewTarrif);
        Dialog done = dialogTitled("Add Success");
        JsonObject saved = StubServer.store.find("tariffs", "tariff_name", "Night");
        assertEquals(driver.get("id").getAsString(), saved.get("user_id").getAsString());
        assertEquals("0", saved.get("free_waiting_min").getAsString());
        click(((android.support.v7.app.AlertDialog) done).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(AddOrEditTarriff.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        ownTariff("Day");
        ownTariff("Airport");
        add = addScreen(home);
        fill(add, "Fourth", "2", "150", "70");
        click(add.rippleAddnewTarrif);
        dialogTitled("Tariff Limit Exceeded");
        assertNull(StubServer.store.find("tariffs", "tariff_name", "Fourth"));
    }

    /** 9.5: an empty additional km price is refused like its siblings. */
    @Test
    public void emptyAdditionalKmPriceIsRefused() {
        SelectOrAddTarriff add = addScreen(home("Other"));
        fill(add, "No extra", "2", "150", " ");
        click(add.rippleAddnewTarrif);
        assertEquals("Please enter additional distance block Price", add.spnAdditionalDistance.getError().toString());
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
        assertEquals("60", edit.spnAdditionalDistance.getText().toString());
        edit.spnAdditionalDistance.setText("65");
        click(edit.rippleAddnewTarrif);
        dialogTitled("Edit Success");
        assertEquals("65", mine.get("additional_distance_price").getAsString());

        list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(list.tarriffList, R.id.txtTarriffName, "Car standard", true);
        edit = opened(list, SelectOrAddTarriff.class);
        click(edit.rippleAddnewTarrif);
        assertEquals("You are NOT ALLOWED to edit this tariff. Pls contact Admin.", message(dialogTitled("Blocked Update")));
    }

    @Test
    public void driverReferredByHifitravelsCannotEdit() {
        HomeActivity home = home("HiFiTravels");
        JsonObject mine = ownTariff("Mine");
        AddOrEditTarriff list = fromMenu(home, R.id.home_action_tariffs, AddOrEditTarriff.class);
        touchRow(list.tarriffList, R.id.txtTarriffName, "Mine", true);
        SelectOrAddTarriff edit = opened(list, SelectOrAddTarriff.class);
        edit.spnFirstBlockPrice.setText("1");
        click(edit.rippleAddnewTarrif);
        assertTrue(message(dialogTitled("Blocked Update")).contains("Admin Office"));
        assertEquals("100", mine.get("first_distance_block_price").getAsString());
    }
}
