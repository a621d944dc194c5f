/*
 * Runs passenger flows in Robolectric against the stub server: sign-up, the details of rides the
 * passenger requested, driver tracking, booking a trip for later, and booking from a package.
 * Before each test, location permissions are granted, a GPS fix near the helper rides is
 * simulated, and the server is set up. driver and ride insert rows straight into the stub's store,
 * and details walks home, the recent-rides list and a tap to reach one ride's screen. Results
 * between screens are handed over with receiveResult, and the tests wait through
 * TestSupport.idleUntil because server replies are not ready right after a tap.
 */
package com.jallavex.hifitravels.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.LoginActivity;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

/** Passenger sign-up, own rides and their details, book later, packages. */
@RunWith(RobolectricTestRunner.class)
public class PassengerRidesTest {

    @Before
    public void location() {
        Context app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted up front so no screen stops at a permission
        // request.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix at 6.93, 79.85 matches the pickup latitude and longitude that ride() stores.
        here.setLatitude(6.93);
        here.setLongitude(79.85);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the location is simulated so the fix is reported on an
        // active provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        TestSupport.server();
    }

    static String unique(String name) {
        // The nanoTime suffix keeps each generated email distinct, so sign-ups never hit the
        // duplicate-email check by accident.
        return name + System.nanoTime() + "@example.com";
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The support AlertDialog and the platform AlertDialog are unrelated classes, so the button is
     * looked up on whichever kind this is; the date and time pickers are the platform kind. The
     * looper is idled afterwards so the button's handler finishes.
     */
    static void press(android.app.Dialog dialog, int button) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the screen it opens. */
    static Intent tap(Activity activity, int id) {
        click(activity, id);
        // Returns null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once with a class-name mismatch if the intent names another screen; a null
        // intent throws here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: the root itself wins if it matches, then the first match among the children
        // in order, and null when none match.
        if (type.isInstance(root)) return type.cast(root);
        // The loop condition ends at once for a view that is not a ViewGroup, so leaves need no
        // separate case.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The passenger home after the seeded passenger's login. */
    static PassengerSplashActivity home() {
        PassengerSplashActivity home = open(PassengerSplashActivity.class, TestSupport.login("passenger@example.com", "secret1"));
        // Waits until Configs holds the vehicle models before handing back the home screen.
        TestSupport.idleUntil(() -> !Configs.vehicle_models_arrayList.isEmpty());
        return home;
    }

    /** A busy driver far from other tests' passengers, with a profile picture on the server (no company or car picture). */
    static JsonObject driver() {
        JsonObject d = new JsonObject();
        String email = unique("drv");
        // Key and value pairs: available is 0, and the position lies well north of the simulated
        // fix. user_image names the file saved below, company_image names a file that is never
        // saved, and both car images are empty.
        String[] fields = {"category", "driver", "available", "0", "name", "Ruwan", "email", email, "number", "0779998887", "vehicle_id", "1",
                "latitude", "9.66", "longitude", "80.02", "user_image", "d.jpg", "company_image", "c.jpg", "car_image_1", "", "car_image_2", ""};
        // Steps two at a time through the pairs, so the array must have an even length.
        for (int i = 0; i < fields.length; i += 2) d.addProperty(fields[i], fields[i + 1]);
        // Only the profile picture exists on the server, which the details test relies on to see
        // the logo for the company picture.
        StubServer.store.saveFile("api/user_images", "d.jpg", new byte[]{1, 2, 3});
        return StubServer.store.insert("users", "id", d);
    }

    /** A request of passenger 1 to this driver, as requesttaxi.php stores it, in this state. */
    static JsonObject ride(JsonObject driver, String accept, String packageId) {
        JsonObject r = new JsonObject();
        // The tests expect sender_id 1 to be the seeded passenger, since its recent-rides list
        // shows these rows and its favourites are stored with user_id 1. In the tests, accept "0",
        // "1" and "2" read as pending, accepted and completed, and a cancel writes "3". distance
        // 12.345 is shown as 12.35 km.
        String[] fields = {"driver_id", driver.get("id").getAsString(), "driver_email", driver.get("email").getAsString(),
                "driver_name", "Ruwan", "driver_phone", "0779998887", "sender_id", "1", "name", "Nimal Perera", "phone", "0771234567",
                "cost", "60", "cost1km", "100", "vehicle_id", "1", "location", "Fort Station", "latitude", "6.93", "longitude", "79.85",
                "droplocation", "6.9,79.86", "drop_location_text", "Galle Face", "user_gps", "6.93,79.85", "user_gps_text", "Fort",
                "package_id", packageId, "distance", "12.345", "price", "790", "timedate", "1-6-2025 9:0:0", "accept", accept, "cancelreason", ""};
        for (int i = 0; i < fields.length; i += 2) r.addProperty(fields[i], fields[i + 1]);
        return StubServer.store.insert("requests", "id", r);
    }

    /** Home, recent rides, then a tap on this ride in the list. */
    static UserRequestDetailsActivity details(JsonObject ride) {
        PassengerSplashActivity home = home();
        final UserRequestActivity list = open(UserRequestActivity.class, tap(home, R.id.imgRecentRides));
        final String id = ride.get("id").getAsString();
        // The list loads asynchronously, so the wait lasts until the activity's rides contain this
        // id, and the position is then looked up again.
        TestSupport.idleUntil(() -> position(list, id) >= 0);
        ListView rides = (ListView) list.findViewById(R.id.rideList);
        int at = position(list, id);
        // Clicks with the row the adapter builds for that position, as a real tap would.
        rides.performItemClick(rides.getAdapter().getView(at, null, rides), at, at);
        UserRequestDetailsActivity details = open(UserRequestDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        // txttotalRide is filled once the ride counters arrive, which marks the screen as loaded.
        TestSupport.idleUntil(() -> text(details, R.id.txttotalRide).length() > 0);
        return details;
    }

    static int position(UserRequestActivity list, String id) {
        // A linear scan of the activity's loaded rides; -1 until the ride is listed, which keeps
        // idleUntil polling.
        for (int i = 0; i < list.rides.size(); i++) {
            if (id.equals(list.rides.get(i).get("id"))) return i;
        }
        return -1;
    }

    static CreateAccountCustomer signUpForm(String name, String email, String mobile, String password, String confirm) {
        // Each call starts from a fresh login screen and reaches the form through its register
        // button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CreateAccountCustomer form = open(CreateAccountCustomer.class, tap(login, R.id.btnRegisterPassenger));
        // The form's fields are set directly; the confirmation is a separate argument so a
        // mismatch can be tested.
        form.name.setText(name);
        form.email.setText(email);
        form.mobile_no.setText(mobile);
        form.password.setText(password);
        form.confirm_password.setText(confirm);
        return form;
    }

    @Test
    public void signUpWithPictureThenLogIn() throws Exception {
        String email = unique("asha");
        CreateAccountCustomer form = signUpForm("Asha Fernando", email, "0712345678", "pass12", "pass12");
        // The female choice is stored as gender "2", as checked below.
        click(form, R.id.gender_female);
        click(form, R.id.ivProfile);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the picture chooser is expected to start the gallery; the cancelled-photo test
        // uses item 0 for the camera.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(form).getNextStartedActivity();
        File photo = File.createTempFile("photo", ".jpg");
        // A real 800 × 600 JPEG on disk, so the app has a picture it can decode.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Waits until profileImagePath points under Configs.FOLDER_NAME, the path the form uploads
        // from.
        TestSupport.idleUntil(() -> form.profileImagePath != null && form.profileImagePath.contains(Configs.FOLDER_NAME));

        click(form, R.id.registerSubmitBtn);
        // After a successful sign-up the form starts the login screen, so the started intent marks
        // the end of the request.
        TestSupport.idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals("SignUp Successfully.", ShadowToast.getTextOfLatestToast());
        final LoginActivity login = open(LoginActivity.class, shadowOf(form).getNextStartedActivity());
        JsonObject user = StubServer.store.find("users", "email", email);
        assertEquals("passenger", user.get("category").getAsString());
        assertEquals("2", user.get("gender").getAsString());
        // A non-empty user_image shows the picture went up with the new account.
        assertFalse(user.get("user_image").getAsString().isEmpty());
        // the login screen is filled in with the new account's email, not its password, which is not kept
        assertEquals(email, text(login, R.id.edtEmail));
        assertEquals("", text(login, R.id.edtPassword));
        assertFalse(login.getSharedPreferences("CRUZER_PREF", 0).contains("loginpass"));
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass12");
        click(login, R.id.btnLogin);
        TestSupport.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The new credentials must lead to the passenger home.
        assertEquals(PassengerSplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** The media store, as far as handing the camera a file to write goes (Android asks it when the camera starts). */
    public static class MediaStand extends android.content.ContentProvider {
        /**
         * Every call, whatever its method, gets a bundle holding one fixed image URI under
         * EXTRA_STREAM.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining operations do nothing: onCreate succeeds, query, getType and insert return
         * null, and delete and update touch 0 rows.
         */
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A cancelled camera leaves no picture to upload, and sign-up goes ahead without one. */
    @Test
    public void signUpAfterACancelledPhoto() {
        // Registered under the "media" authority, so media store calls from the camera path reach
        // MediaStand.
        Robolectric.setupContentProvider(MediaStand.class, "media");
        // Camera and storage permissions are granted so choosing the camera is not stopped by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String email = unique("kamal");
        CreateAccountCustomer form = signUpForm("Kamal Silva", email, "0712345678", "pass12", "pass12");
        click(form, R.id.ivProfile);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Answers the camera intent with RESULT_CANCELED and no data.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        click(form, R.id.registerSubmitBtn);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("SignUp Successfully.", ShadowToast.getTextOfLatestToast());
        // With no picture, user_image is stored as an empty string.
        assertEquals("", StubServer.store.find("users", "email", email).get("user_image").getAsString());
    }

    @Test
    public void signUpRefusesEmptyShortAndUsedEntries() {
        // Each case breaks one rule: an empty name, a malformed email, a 5-digit mobile number
        // under 10, a 3-character password, and finally the seeded passenger's email, already in
        // use.
        String[][] cases = {
                {"", "a@example.com", "0712345678", "pass12", "Name is required."},
                {"Asha", "not-an-email", "0712345678", "pass12", "Please enter valid email address."},
                {"Asha", "a@example.com", "07123", "pass12", "Minimum Mobile No. length should be 10."},
                {"Asha", "a@example.com", "0712345678", "abc", "Minimum password length should be 4."},
                {"Asha", "passenger@example.com", "0712345678", "pass12",
                        "Email Address already exist. Pls use different email address or try log in to your account"}};
        for (String[] c : cases) {
            // The confirmation equals the password in every case, so the mismatch check never
            // fires here.
            CreateAccountCustomer form = signUpForm(c[0], c[1], c[2], c[3], c[3]);
            // Clearing toasts first makes the wait below see only this case's toast.
            ShadowToast.reset();
            click(form, R.id.registerSubmitBtn);
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(form).getNextStartedActivity());
        }
        assertNull(StubServer.store.find("users", "email", "a@example.com"));
    }

    @Test
    public void acceptedRideShowsDriverFaresCountersPicturesPackageAndSavesFavourite() throws Exception {
        JsonObject driver = driver();
        // A completed ride to the same driver comes first, so the counters read 2 requests and 1
        // completed.
        ride(driver, "2", "");
        final UserRequestDetailsActivity details = details(ride(driver, "1", "1"));
        assertEquals("Driver name : Ruwan", text(details, R.id.userRequestDetailsName));
        // The phone stays hidden under the seeded settings for an accepted ride.
        assertEquals("Not Permitted", text(details, R.id.userRequestDetailsNumber));
        assertEquals("Cost for 1st km Block: 100", text(details, R.id.ride_cost_first));
        // 12.345 is shown rounded to two decimals as 12.35.
        assertEquals("Estimated Distance (1 way): 12.35 km.", text(details, R.id.estimateDistance));
        assertEquals("Selected Package : Airport drop", text(details, R.id.selectedPackage));
        assertEquals("2 Requests to Driver by You", text(details, R.id.txtRideWithPassenger));
        assertEquals("1 Completed Requests by Driver with You", text(details, R.id.txtTotalCompletedRide));
        assertEquals(View.VISIBLE, details.findViewById(R.id.imagesCardView).getVisibility());
        ImageView profile = (ImageView) details.findViewById(R.id.imgDriverProfile);
        ImageView company = (ImageView) details.findViewById(R.id.imgDriverCompanyProfile);
        // Picasso hands its pictures over in batches after a delay, so the clock has to move
        for (int i = 0; i < 40 && (profile.getDrawable() == null || company.getDrawable() == null); i++) {
            // At most 40 rounds, each moving the looper clock 250 ms and sleeping 20 ms of real
            // time so Picasso's background loading can progress; the loop stops once both images
            // have drawables.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        // Only the profile picture exists on the server, and it arrives as a Picasso drawable.
        assertEquals("PicassoDrawable", profile.getDrawable().getClass().getSimpleName());
        // no company picture on the server, no car pictures: the logo instead
        assertEquals(R.drawable.logo_new, shadowOf(company.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.logo_new, shadowOf(((ImageView) details.findViewById(R.id.imgDriverCarImage1)).getDrawable()).getCreatedFromResId());

        click(details, R.id.imgPackageInfor);
        // The package dialog is filled after a reply, so the wait lasts until its name view
        // exists.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtPackageName) != null);
        assertEquals("Package Name : Airport drop",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtPackageName)).getText().toString());

        click(details, R.id.txtDropFavoriteLocation);
        AlertDialog title = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title field has no id to look up, so find takes the first EditText in the dialog's
        // view tree.
        find(title.getWindow().getDecorView(), EditText.class).setText("Beach walk");
        press(title, DialogInterface.BUTTON_POSITIVE);
        // The favourite is saved through the server, so the wait lasts until the store holds it.
        TestSupport.idleUntil(() -> StubServer.store.find("favourite_locations", "description", "Beach walk") != null);
        JsonObject place = StubServer.store.find("favourite_locations", "description", "Beach walk");
        // The saved place takes the ride's drop point and drop text, owned by user 1.
        assertEquals("6.9,79.86", place.get("gps").getAsString());
        assertEquals("Galle Face", place.get("gps_text").getAsString());
        assertEquals("1", place.get("user_id").getAsString());
    }

    @Test
    public void phoneShownByTheSettingsRules() {
        JsonObject after = StubServer.store.find("settings", "name", "Tel display after booking");
        // Switches phone display after booking on for this test only.
        after.addProperty("value", "y");
        try {
            JsonObject driver = driver();
            // With the setting on, an accepted ride shows the driver's phone.
            assertEquals("0779998887", text(details(ride(driver, "1", "")), R.id.userRequestDetailsNumber));
            // before acceptance the phone needs "Driver Tel number display" too, which is N
            assertEquals("Not Permitted", text(details(ride(driver, "0", "")), R.id.userRequestDetailsNumber));
        } finally {
            // The finally block sets the value back to N even when an assertion fails, so other
            // tests see N again.
            after.addProperty("value", "N");
        }
    }

    @Test
    public void cancelPendingRideWithReason() {
        JsonObject ride = ride(driver(), "0", "");
        final UserRequestDetailsActivity details = details(ride);
        // A pending ride shows the cancel controls and hides the driver's picture card.
        assertEquals(View.VISIBLE, details.findViewById(R.id.cancel_ride_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.imagesCardView).getVisibility());
        click(details, R.id.cancel_action);
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reason item 1 is the one stored as "Changed my plans".
        reasons.getListView().performItemClick(null, 1, 1);
        press(reasons, DialogInterface.BUTTON_POSITIVE);
        // The screen finishes after the server confirms the cancel.
        TestSupport.idleUntil(details::isFinishing);
        assertEquals("Ride cancel successfully", ShadowToast.getTextOfLatestToast());
        // RESULT_OK tells the caller the ride changed.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // A cancel sets accept to "3" and stores the chosen reason.
        assertEquals("3", ride.get("accept").getAsString());
        assertEquals("Changed my plans", ride.get("cancelreason").getAsString());
    }

    @Test
    public void rateAndReviewCompletedRide() {
        JsonObject ride = ride(driver(), "2", "");
        final UserRequestDetailsActivity details = details(ride);
        // The review form appears only for the completed ride.
        TestSupport.idleUntil(() -> details.findViewById(R.id.review_layout).getVisibility() == View.VISIBLE);
        assertEquals("Ride Completed", text(details, R.id.driverTrackBtn));
        ((RatingBar) details.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) details.findViewById(R.id.review)).setText("Smooth and on time");
        click(details, R.id.submit_review);
        // After submitting, the read-only review replaces the form.
        TestSupport.idleUntil(() -> details.findViewById(R.id.review_layout_detail).getVisibility() == View.VISIBLE);
        assertEquals("Smooth and on time", text(details, R.id.my_review));
        assertEquals(View.GONE, details.findViewById(R.id.review_layout).getVisibility());
        JsonObject review = StubServer.store.find("reviews", "taxi_ride_id", ride.get("id").getAsString());
        // The 4-star rating is stored as customer_rate 4.0 against this ride's id.
        assertEquals(4.0, review.get("customer_rate").getAsDouble(), 0);
    }

    @Test
    public void trackOnlyAnAcceptedRide() {
        JsonObject driver = driver();
        UserRequestDetailsActivity pending = details(ride(driver, "0", ""));
        click(pending, R.id.driverTrackBtn);
        // A pending ride refuses tracking with a toast and starts no screen.
        assertEquals("Only accepted requests are allowed to track driver location.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pending).getNextStartedActivity());

        UserRequestDetailsActivity accepted = details(ride(driver, "1", ""));
        final DriverTrackActivity track = open(DriverTrackActivity.class, tap(accepted, R.id.driverTrackBtn));
        // The driver's position comes from the server, so the wait lasts until the text names the
        // driver.
        TestSupport.idleUntil(() -> text(track, R.id.txtDriverPosition).startsWith("Ruwan"));
        assertEquals("Ruwan : 9.66,80.02", text(track, R.id.txtDriverPosition));
        // The first marker sits at the driver's stored 9.66, 80.02.
        assertEquals(new LatLng(9.66, 80.02), track.map.getMarkers().get(0).getPosition());
    }

    static BookLaterActivity bookLater(Intent intent) {
        final BookLaterActivity book = open(BookLaterActivity.class, intent);
        // Waits for more than one package entry, so position 1 holds a real package.
        TestSupport.idleUntil(() -> book.spnPackage.getAdapter() != null && book.spnPackage.getCount() > 1);
        return book;
    }

    static void pickDate(BookLaterActivity book, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Calendar rolls the month and year over when the day offset crosses them, and a negative
        // offset gives a past date.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        click(book, R.id.txtDepartureDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and updateDate months are both zero-based, so the values pass straight
        // through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void bookLaterStoresTheTrip() {
        final BookLaterActivity book = bookLater(tap(home(), R.id.imgBookLater));
        book.spnPackage.setSelection(1);
        click(book, R.id.txtPickLocation);
        // The location picker is started for result, so its intent is taken from that queue.
        Intent picker = shadowOf(book).getNextStartedActivityForResult().intent;
        final MapsActivity maps = open(MapsActivity.class, picker);
        TestSupport.idleUntil(() -> maps.map != null);
        // Tapping the map sets the drop point, and the wait lasts until both pickup and drop texts
        // are filled.
        maps.map.performMapClick(new LatLng(6.9, 79.86));
        TestSupport.idleUntil(() -> text(maps, R.id.edtDropLocation).length() > 0 && text(maps, R.id.edtPickLocation).length() > 0);
        click(maps, R.id.btnDone);
        // Separately built activities are not linked, so the maps screen's result is handed to the
        // booking screen by hand.
        shadowOf(book).receiveResult(picker, Activity.RESULT_OK, shadowOf(maps).getResultIntent());
        // Three days ahead passes the past-date check.
        pickDate(book, 3);
        click(book, R.id.txtDepartureTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:05 is stored zero-padded as "09:05".
        time.updateTime(9, 5);
        press(time, DialogInterface.BUTTON_POSITIVE);
        ((EditText) book.findViewById(R.id.edtPassengerRemark)).setText("Two bags " + System.nanoTime());
        String remark = text(book, R.id.edtPassengerRemark);
        click(book, R.id.submitBookLater);
        TestSupport.idleUntil(book::isFinishing);
        assertEquals("Data Submitted successfully", ShadowToast.getTextOfLatestToast());
        JsonObject trip = StubServer.store.find("book_later", "passanger_remark", remark);
        // The stored date must match the text shown on the screen.
        assertEquals(text(book, R.id.txtDepartureDate), trip.get("departure_date").getAsString());
        assertEquals("09:05", trip.get("departure_time").getAsString());
        // Position 1 of the package spinner is package 1.
        assertEquals("1", trip.get("package_id").getAsString());
        assertEquals("Car", trip.get("vehicle_type").getAsString());
        assertEquals("1", trip.get("trip_type").getAsString());
        assertEquals("6.9,79.86", trip.get("drop_lat_long").getAsString());
    }

    /** The package list never loaded (its reply was not JSON); the trip is booked without a package. */
    @Test
    public void bookLaterWithoutThePackageList() throws Exception {
        // The handler may run on a server thread, so the flag is an AtomicBoolean.
        java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
        // route installs a handler that answers "down" and returns the previous one, which the
        // finally block puts back.
        StubServer.Handler packages = TestSupport.server().route("packages_list.php", r -> { asked.set(true); return "down"; });
        try {
            final BookLaterActivity book = open(BookLaterActivity.class, tap(home(), R.id.imgBookLater));
            // Waits until the app has asked for the list, so the failed reply has arrived before
            // the test goes on.
            TestSupport.idleUntil(asked::get);
            click(book, R.id.txtPickLocation);
            Intent picker = shadowOf(book).getNextStartedActivityForResult().intent;
            // A hand-built picker result with the extras the booking screen reads for pickup, drop
            // and position.
            Intent place = new Intent().putExtra("pick_up_location", "Fort").putExtra("drop_location", "Galle Face")
                    .putExtra("drop_location_latlng", "6.9,79.86").putExtra("latitude", "6.93").putExtra("longitude", "79.85");
            shadowOf(book).receiveResult(picker, Activity.RESULT_OK, place);
            pickDate(book, 2);
            click(book, R.id.txtDepartureTime);
            // Accepts the time picker's preset time.
            press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            String remark = "No package " + System.nanoTime();
            ((EditText) book.findViewById(R.id.edtPassengerRemark)).setText(remark);
            click(book, R.id.submitBookLater);
            TestSupport.idleUntil(book::isFinishing);
            // With no package list loaded, the trip is stored with an empty package_id.
            assertEquals("", StubServer.store.find("book_later", "passanger_remark", remark).get("package_id").getAsString());
        } finally {
            TestSupport.server().route("packages_list.php", packages);
        }
    }

    @Test
    public void bookLaterRefusesAPastDate() {
        BookLaterActivity book = bookLater(tap(home(), R.id.imgBookLater));
        // The screen starts with a date already shown, kept for the comparison below.
        String today = text(book, R.id.txtDepartureDate);
        // One day back is in the past, which must be refused.
        pickDate(book, -1);
        assertEquals("Departure date can not be a past date", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the shown date unchanged and selectedDate unset.
        assertEquals(today, text(book, R.id.txtDepartureDate));
        assertNull(book.selectedDate);
    }

    @Test
    public void packagesBookOpensBookLaterWithThatPackage() {
        PassengerSplashActivity home = home();
        final PackagesActivity packages = open(PackagesActivity.class, tap(home, R.id.imgPackages));
        final RecyclerView list = (RecyclerView) packages.findViewById(R.id.recyclerViewPackage);
        // The package cards come from the server, so the wait lasts until the first is laid out.
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        assertEquals("Package Name : Airport drop", ((TextView) list.getChildAt(0).findViewById(R.id.txtPackageName)).getText().toString());
        list.getChildAt(0).findViewById(R.id.bookPackage).performClick();
        // Booking a package closes the packages screen.
        assertTrue(packages.isFinishing());
        Intent next = shadowOf(packages).getNextStartedActivity();
        // The "book" extra carries the chosen PackageModel, here package 1.
        assertEquals(1, ((PackageModel) next.getSerializableExtra("book")).getPackage_id());
        BookLaterActivity book = bookLater(next);
        // The booking screen preselects the passed package and its vehicle type.
        assertEquals("Airport drop", ((Spinner) book.findViewById(R.id.spnPackage)).getSelectedItem());
        assertEquals("Car", ((VehicleModel) book.spnVehicleType.getSelectedItem()).getName());
    }
}
