/*
 * Drives the passenger screens through Robolectric against the stub server and checks both what
 * each screen shows and what ends up in the stub's store. A set of static helpers does the shared
 * work. newUser inserts a fresh account, home logs it in, and drawer and open start the next
 * screen only after asserting which class the intent names. click, waitForToast and
 * TestSupport.idleUntil let the main looper and the server replies run before a test reads any
 * view. Tests that change rows make their own user, while read-only tests log in as the seeded
 * passenger.
 */
package com.jallavex.hifitravels.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallavex.hifitravels.AboutActivity;
import com.jallavex.hifitravels.ChangePasswordActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TermsConditions;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.UploadDocsActivity;
import com.jallavex.hifitravels.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/** The ride-code meter, the profile settings and the drawer's screens, from the passenger's login. */
@RunWith(RobolectricTestRunner.class)
public class PassengerAccountTest {

    /**
     * Nine bytes handed to the app as the picked picture; the upload is checked by comparing the
     * served file's length with this array's length.
     */
    static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};

    /** A passenger (or driver) of its own, so tests that change it touch no one else's rows. */
    static JsonObject newUser(String category) {
        // TestSupport.server() runs before StubServer.store is touched.
        TestSupport.server();
        JsonObject user = JsonParser.parseString("{\"name\":\"Test User\",\"password\":\"secret9\",\"number\":\"0770000000\","
                + "\"corporate\":\"0\",\"comm_block\":\"0\",\"user_image\":\"\",\"gender\":\"1\"}").getAsJsonObject();
        user.addProperty("category", category);
        // The nanoTime suffix keeps each call's email distinct from earlier calls and from the
        // seeded accounts, so tests that edit their user share no rows.
        user.addProperty("email", category + System.nanoTime() + "@example.com");
        // insert gives the row its "id", which the tests read back to link requests, rides, places
        // and documents to this user.
        return StubServer.store.insert("users", "id", user);
    }

    static PassengerSplashActivity home(String email, String password) {
        // TestSupport.login yields the intent the login screen would start, and the passenger home
        // is built from exactly that intent.
        Intent next = TestSupport.login(email, password);
        return Robolectric.buildActivity(PassengerSplashActivity.class, next).setup().get();
    }

    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // A wrong navigation fails right here with a class-name mismatch instead of a later cast
        // or missing-view error; a null intent throws here too.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks a drawer item and opens the screen it starts. */
    static <T extends Activity> T drawer(PassengerSplashActivity home, int item, Class<T> screen) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction runs the menu item's handler without opening the drawer, and the
        // started intent is then taken from the home's shadow.
        return open(shadowOf(home).getNextStartedActivity(), screen);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, so callers can read views or
        // started intents right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        // Polls until the latest toast carries this text; the assertion below then reports the
        // actual toast if the wait gave up without it.
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Answers the gallery chooser the screen started with a picture the content resolver can read. */
    static void pickPicture(Activity activity) {
        // The nanoTime suffix gives each call its own content URI, so a stream registered by an
        // earlier call is never the one read.
        Uri picture = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PICTURE));
        // Must follow the tap that opened the chooser, otherwise there is no intent started for
        // result and this line throws.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Hands the URI back as the gallery would, so the screen reads PICTURE through the stream
        // registered above.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    static int served(String path) throws Exception {
        // The host comes from the hifitravels.host system property and the path is appended as is.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("hifitravels.host") + path).openConnection();
        // A 200 reply gives its Content-Length; any other status gives -1, which can never equal
        // PICTURE.length.
        return connection.getResponseCode() == 200 ? connection.getContentLength() : -1;
    }

    @Test
    public void rideCodeFromActiveRidesShowsMeterAndRefreshes() {
        JsonObject passenger = newUser("passenger"), driver = newUser("driver");
        JsonObject request = new JsonObject();
        request.addProperty("sender_id", passenger.get("id").getAsString());
        request.addProperty("driver_id", driver.get("id").getAsString());
        // An accepted request from this passenger to this driver ties the two accounts together
        // before the driver's ride is stored.
        request.addProperty("accept", "1");
        StubServer.store.insert("requests", "id", request);
        // distance 3500 and waiting_time 300 come back as 3.500 km and 00:05:00, and the two
        // lat_long points become the map's two-point polyline.
        JsonObject ride = JsonParser.parseString("{\"tariff_id\":\"1\",\"status\":0,\"distance\":\"3500\",\"waiting_time\":\"300\","
                + "\"start_time\":\"2024-05-03 10:00:00\",\"stop_time\":\"\",\"currency_symbole\":\"Rs\","
                + "\"lat_long\":{\"data\":[{\"lat_long\":\"6.9271,79.8612\"},{\"lat_long\":\"6.9300,79.8650\"}]}}").getAsJsonObject();
        ride.addProperty("user_id", driver.get("id").getAsString());
        // insert gives this very object its ride_id, which the next line reads back.
        StubServer.store.insert("rides", "ride_id", ride);
        String code = "PX" + ride.get("ride_id").getAsString();
        // The code is set only after insert because it is built from the ride_id; the test then
        // expects the stub to serve later changes made to this object.
        ride.addProperty("ride_code", code);

        PassengerSplashActivity home = home(passenger.get("email").getAsString(), "secret9");
        // The first tap is expected to bring up the ride-code entry, and the second, after a code
        // is chosen, to send it.
        click(home, R.id.startTaxiMeterApp);
        Spinner codes = (Spinner) home.findViewById(R.id.spnRideCode);
        // Waits for the code list to load; the ride's code is expected at position 1, after
        // whatever entry sits at position 0.
        TestSupport.idleUntil(() -> codes.getCount() == 2);
        assertEquals(code, codes.getItemAtPosition(1));
        codes.setSelection(1);
        click(home, R.id.startTaxiMeterApp);
        // peek leaves the intent queued, so getNextStartedActivity on the next line still gets it.
        TestSupport.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        ViewRideInfoActivity meter = open(shadowOf(home).getNextStartedActivity(), ViewRideInfoActivity.class);
        // Both fields are filled from the server reply, so the test waits for them before reading
        // the rest of the meter.
        TestSupport.idleUntil(() -> text(meter, R.id.txtTarriffName).equals("Car standard") && text(meter, R.id.txtRideCode).equals(code));
        assertEquals("3.500", text(meter, R.id.txtDistamceKm));
        assertEquals("00:05:00", text(meter, R.id.txtWaitingTimeMin));
        assertEquals("10:00:00", text(meter, R.id.txtStartTime));
        // tariff 1: 100 for the first 2 km, 60 a km after; 3 free minutes, then 5 a minute
        assertEquals("190.00", text(meter, R.id.txtDistamcePrice));
        assertEquals("10.00", text(meter, R.id.txtWaitingMinPrice));
        assertEquals("200.00", text(meter, R.id.txtTotalPrice));
        assertEquals("Rs", text(meter, R.id.totalPrice));
        // A lambda can only assign into an effectively final holder, so getMapAsync stores the map
        // in this one-slot array.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) meter.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestSupport.idleUntil(() -> map[0] != null);
        assertEquals(2, map[0].getPolylines().get(0).getPoints().size());

        // the driver's meter reports more distance; the next poll shows it
        ride.addProperty("distance", "5000");
        // Moves the main looper clock on by one polling interval so the meter's scheduled refresh
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ViewRideInfoActivity.INTERVAL_SECOND));
        TestSupport.idleUntil(() -> text(meter, R.id.txtDistamceKm).equals("5.000"));
        // Worked: 5 km is 100 + 3 × 60 = 280, plus the unchanged 10 for waiting, giving 290.
        assertEquals("290.00", text(meter, R.id.txtTotalPrice));
    }

    @Test
    public void unknownRideCodeShowsServerMessageInPanel() {
        PassengerSplashActivity home = home("passenger@example.com", "secret1");
        click(home, R.id.startTaxiMeterApp);
        ((EditText) home.findViewById(R.id.edtRideCode)).setText("NO-SUCH-CODE");
        click(home, R.id.startTaxiMeterApp);
        // The server's refusal text appears in the panel, and the last line checks that no screen
        // was started.
        TestSupport.idleUntil(() -> text(home, R.id.txtRideCodeMessage).equals("No ride with this code"));
        assertEquals("No ride with this code", text(home, R.id.txtRideCodeMessage));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsEditNamePhoneAndPicture() throws Exception {
        JsonObject passenger = newUser("passenger");
        // Reaching settings through the drawer means the screen runs under this fresh passenger's
        // login.
        CustomerSettings settings = drawer(home(passenger.get("email").getAsString(), "secret9"), R.id.nav_settings, CustomerSettings.class);
        assertEquals("Test User", ((EditText) settings.findViewById(R.id.edtName)).getText().toString());
        ((EditText) settings.findViewById(R.id.edtName)).setText("Renamed User");
        ((EditText) settings.findViewById(R.id.edtPhone)).setText("0719876543");
        // Tapping the picture starts the gallery chooser that pickPicture answers.
        click(settings, R.id.ivProfile);
        pickPicture(settings);
        click(settings, R.id.btnSaveProfile);
        waitForToast("Profile updated successfully.");

        // These read the row newUser returned, so they pass only if the save reached that same
        // object in the store.
        assertEquals("Renamed User", passenger.get("name").getAsString());
        assertEquals("0719876543", passenger.get("number").getAsString());
        // user_image now names the uploaded file, and the server must serve it with exactly
        // PICTURE.length bytes.
        assertEquals(PICTURE.length, served("/api/user_images/" + passenger.get("user_image").getAsString()));
    }

    @Test
    public void passwordChangeOnServerAndNewOneLogsIn() {
        JsonObject passenger = newUser("passenger");
        String email = passenger.get("email").getAsString();
        CustomerSettings settings = drawer(home(email, "secret9"), R.id.nav_settings, CustomerSettings.class);
        click(settings, R.id.btnChangePassword);
        ChangePasswordActivity change = open(shadowOf(settings).getNextStartedActivity(), ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.old_password)).setText("secret9");
        ((EditText) change.findViewById(R.id.new_password)).setText("newpass");
        ((EditText) change.findViewById(R.id.confirm_password)).setText("newpass");
        click(change, R.id.update_password);
        waitForToast("Password changed successfully.");

        assertEquals("newpass", passenger.get("password").getAsString());
        // Logging in again with the new password must lead to the passenger home.
        assertEquals(PassengerSplashActivity.class.getName(), TestSupport.login(email, "newpass").getComponent().getClassName());
    }

    @Test
    public void passwordChecksRefuseBadEntries() {
        TestSupport.login("passenger@example.com", "secret1");
        // The login's returned intent is not used; the change-password screen is built directly
        // afterwards without one.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each case trips one check: an empty old password, a mismatched confirmation, a
        // 3-character new password under the minimum of 4, and a wrong old password.
        String[][] cases = {
                {"", "abcd", "abcd", "Required All Fields"},
                {"secret1", "abcd", "abce", "New Password and Confirm Password does not match"},
                {"secret1", "abc", "abc", "Minimum password length should be 4."},
                {"wrong", "abcd", "abcd", "Old password is wrong"}};
        for (String[] c : cases) {
            ((EditText) change.findViewById(R.id.old_password)).setText(c[0]);
            ((EditText) change.findViewById(R.id.new_password)).setText(c[1]);
            ((EditText) change.findViewById(R.id.confirm_password)).setText(c[2]);
            click(change, R.id.update_password);
            waitForToast(c[3]);
        }
        // None of the refused attempts may change the stored password.
        assertEquals("secret1", StubServer.store.find("users", "email", "passenger@example.com").get("password").getAsString());
    }

    @Test
    public void aboutAndTermsShowTheirTexts() {
        CustomerSettings settings = drawer(home("passenger@example.com", "secret1"), R.id.nav_settings, CustomerSettings.class);
        click(settings, R.id.btnAbout);
        AboutActivity about = open(shadowOf(settings).getNextStartedActivity(), AboutActivity.class);
        // The text arrives from the server, so each screen is waited on until its view is
        // non-empty before it is compared with the pages row.
        TestSupport.idleUntil(() -> !text(about, R.id.about).isEmpty());
        assertEquals(StubServer.store.find("pages", "page_title", "about").get("page_content").getAsString(), text(about, R.id.about));
        // The settings screen is still live, so its second button is tapped while the about screen
        // exists.
        click(settings, R.id.btnTerms);
        TermsConditions terms = open(shadowOf(settings).getNextStartedActivity(), TermsConditions.class);
        TestSupport.idleUntil(() -> !text(terms, R.id.terms).isEmpty());
        assertEquals(StubServer.store.find("pages", "page_title", "terms").get("page_content").getAsString(), text(terms, R.id.terms));
    }

    static ListView loaded(Activity screen, int list) {
        ListView view = (ListView) screen.findViewById(list);
        // Waits until the adapter holds at least one row from the server.
        TestSupport.idleUntil(() -> view.getAdapter().getCount() > 0);
        // Measuring and laying the list out in a 480 × 800 box gives it a size before rows are
        // read or clicked.
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view;
    }

    static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row view for the position.
        android.view.View row = list.getAdapter().getView(position, null, list);
        // Joins the row's two standard text views as "first | second", the form the assertions
        // compare with.
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void messagesShowTheOfficeMessages() {
        MessageActivity messages = drawer(home("passenger@example.com", "secret1"), R.id.nav_message, MessageActivity.class);
        // Reads the first seeded office message as title and time.
        assertEquals("Welcome to HiFi Travels! Your first ride is 10% off. | 2024-05-02 09:30:00", row(loaded(messages, R.id.messageList), 0));
    }

    @Test
    public void financeShowsTheAccountEntries() {
        FinanceActivity finance = drawer(home("passenger@example.com", "secret1"), R.id.nav_finance, FinanceActivity.class);
        // Reads the first seeded finance entry of the seeded passenger.
        assertEquals("Ride HF000000001 : 540.00 | 2024-05-03 - Paid", row(loaded(finance, R.id.financeList), 0));
    }

    @Test
    public void favouriteLocationsListAndRemove() {
        JsonObject passenger = newUser("passenger");
        JsonObject place = JsonParser.parseString("{\"description\":\"Home\",\"gps\":\"6.9271,79.8612\",\"gps_text\":\"Colombo 03\",\"status\":\"1\"}").getAsJsonObject();
        // The place belongs to this fresh passenger only, so removing it cannot affect another
        // test's list.
        place.addProperty("user_id", passenger.get("id").getAsString());
        StubServer.store.insert("favourite_locations", "id", place);

        FavoriteLocationActivity favourites = drawer(home(passenger.get("email").getAsString(), "secret9"), R.id.nav_favorite_location, FavoriteLocationActivity.class);
        ListView list = loaded(favourites, R.id.favoriteLocationList);
        assertEquals("Home | Colombo 03", row(list, 0));
        // The item tap is expected to raise a confirmation dialog, and its positive button
        // confirms the removal.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Favourite location removed.");
        // Once the list is empty, the no-favourites notice must become visible.
        TestSupport.idleUntil(() -> favourites.findViewById(R.id.txtNoFavoriteLocation).isShown());
        assertTrue(StubServer.store.all("favourite_locations", "user_id", passenger.get("id").getAsString()).isEmpty());
    }

    @Test
    public void uploadDocsSendsTheChosenPicture() throws Exception {
        JsonObject passenger = newUser("passenger");
        UploadDocsActivity upload = drawer(home(passenger.get("email").getAsString(), "secret9"), R.id.nav_upload_doc, UploadDocsActivity.class);
        click(upload, R.id.btnChooseDocument);
        pickPicture(upload);
        click(upload, R.id.btnUploadDocument);
        waitForToast("Document uploaded successfully.");
        // The screen finishes itself after a successful upload.
        assertTrue(upload.isFinishing());
        List<JsonObject> documents = StubServer.store.all("documents", "user_id", passenger.get("id").getAsString());
        // A fresh passenger with exactly one document row shows the upload was stored once.
        assertEquals(1, documents.size());
        assertEquals(PICTURE.length, served("/api/documents/" + documents.get(0).get("document").getAsString()));
    }
}
