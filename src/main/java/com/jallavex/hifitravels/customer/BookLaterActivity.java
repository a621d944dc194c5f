/*
 * Runs a form for booking a trip for later: the user picks a vehicle model, an optional package,
 * pickup and drop points from a map screen, a trip type, departure and return dates and times, and
 * a remark, then the form is posted to the book_later web service. Changing the vehicle spinner
 * fetches that vehicle's packages and rebuilds the package spinner. A PackageModel passed in under
 * the "book" extra preselects both the vehicle and, once the list arrives, the matching package.
 * Listeners, pickers and the map result all write into shared fields. The submit button checks
 * those fields and then sends them in one request.
 */
package com.jallavex.hifitravels.customer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.jallavex.hifitravels.BaseActivity;
import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.util.AppDialog;
import com.jallavex.hifitravels.util.GPSTracker;
import com.jallavex.hifitravels.util.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Listeners registered in onCreate and the map screen's result fill the fields below, and
 * submitBookLaterDate reads them when the request is built.
 */
public class BookLaterActivity extends BaseActivity {
    CustomAdapter adapter;
    /**
     * Optional package from the "book" intent extra, or null when none was passed. It is used
     * twice: to pick the vehicle in onCreate and to pick the package in getPackages.
     */
    PackageModel bookPackage;
    /**
     * Departure day, month and year taken from myCalendar; month is zero-based as in Calendar, so
     * it gets plus one when written out.
     */
    private int day;
    private int dayreturn;
    String droplatLng;
    String dropoffLocation;
    EditText edtPassengerRemark;
    LinearLayout linReturnDate;
    private int month;
    private int monthreturn;
    Calendar myCalendar;
    Calendar myCalenderReturn;
    /**
     * Packages from the last successful response. Index i here is spinner position i + 1, because
     * position 0 holds the placeholder. The field is null until the first response arrives.
     */
    ArrayList<PackageModel> packageModelsArrayList;
    /**
     * Pickup coordinates as "latitude,longitude", built in onActivityResult from two separate
     * extras.
     */
    String picklatLng;
    String pickupLocation;
    RadioGroup radioGroupTripType;
    /**
     * Stays null until the departure date picker accepts a date. The departure label shows today's
     * date from the start, but submit still asks for a date until one is picked.
     */
    String selectedDate;
    String selectedTime;
    Spinner spnPackage;
    Spinner spnVehicleType;
    Button submitBookLater;
    GPSTracker tracker;
    TextView txtDepartureDate;
    TextView txtDepartureTime;
    TextView txtDropLocation;
    TextView txtPickLocation;
    TextView txtReturnDate;
    TextView txtReturnTime;
    /**
     * Text the map screen returns under "user_location", sent as user_gps_text.
     */
    String userGpsLocation;
    private int year;
    private int yearreturn;
    final int BOOKLATERRESULTACTI = 154;
    /**
     * Return date and time start as "" and are sent as they stand, so a round trip with no return
     * chosen also posts empty values.
     */
    String selectedReturnDate = "";
    String selectedReturnTime = "";
    /**
     * Date picker callbacks, built in onCreate before the date labels' click listeners that pass
     * them to DatePickerDialog.
     */
    OnDateSetListener date;
    OnDateSetListener datereturn;

    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tracker is created here, but its position is only read at submit time.
        this.tracker = new GPSTracker(this);
        setContentView(R.layout.book_later_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

        }
        this.bookPackage = (PackageModel) getIntent().getSerializableExtra("book");
        // Must run before the calendar code below, which writes into txtDepartureDate and
        // txtReturnDate looked up here.
        inializeView();
        this.myCalendar = Calendar.getInstance();
        this.year = this.myCalendar.get(Calendar.YEAR);
        this.month = this.myCalendar.get(Calendar.MONTH);
        this.day = this.myCalendar.get(Calendar.DAY_OF_MONTH);
        this.myCalenderReturn = Calendar.getInstance();
        this.yearreturn = this.myCalenderReturn.get(Calendar.YEAR);
        this.monthreturn = this.myCalenderReturn.get(Calendar.MONTH);
        this.dayreturn = this.myCalenderReturn.get(Calendar.DAY_OF_MONTH);
        // Writes yyyy-MM-dd with zero padding, so month index 2 and day 5 appear as -03-05.
        this.txtDepartureDate.setText(new StringBuilder().append(this.year).append("-").append(String.format("%02d", this.month + 1)).append("-").append(String.format("%02d", this.day)));
        this.txtReturnDate.setText(new StringBuilder().append(this.yearreturn).append("-").append(String.format("%02d", this.monthreturn + 1)).append("-").append(String.format("%02d", this.dayreturn)));
        // The adapter shows the shared Configs vehicle list directly, so a spinner position is
        // also an index into Configs.vehicle_models_arrayList, which submit relies on.
        this.adapter = new CustomAdapter(this, R.layout.vehicle_model_item, Configs.vehicle_models_arrayList);
        this.spnVehicleType.setAdapter(this.adapter);
        // Matches the passed package's vehicle type against model names, ignoring case, and stops
        // at the first hit. With no match, the spinner stays at position 0.
        if (this.bookPackage != null) {
            int i = 0;
            while (i < Configs.vehicle_models_arrayList.size()) {
                if (Configs.vehicle_models_arrayList.get(i).getName().equalsIgnoreCase(this.bookPackage.getVehicle_type())) {
                    this.spnVehicleType.setSelection(i);
                    break;
                }
                i++;
            }
        }
        this.spnVehicleType.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Any vehicle selection drops the old package list and requests the packages for
                // that model's id.
                BookLaterActivity.this.getPackages(String.valueOf(Configs.vehicle_models_arrayList.get(position).getId()));
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Package selection is only read at submit time through getSelectedItemPosition, so
        // nothing happens here.
        this.spnPackage.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.txtPickLocation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(BookLaterActivity.this, MapsActivity.class);
                in.putExtra("FLAGE", true);
                // Pickup and drop both open the same map screen with request code
                // BOOKLATERRESULTACTI. One result fills both locations together in onActivityResult.
                BookLaterActivity.this.startActivityForResult(in, BOOKLATERRESULTACTI);
            }
        });
        this.txtDropLocation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(BookLaterActivity.this, MapsActivity.class);
                in.putExtra("FLAGE", true);
                BookLaterActivity.this.startActivityForResult(in, BOOKLATERRESULTACTI);
            }
        });
        // Accepts a departure date only if it is not before now. myCalendar is rebuilt from the
        // current instant before the chosen day is set, so it keeps the current time of day.
        this.date = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cals = Calendar.getInstance();
                BookLaterActivity.this.myCalendar = Calendar.getInstance();
                BookLaterActivity.this.myCalendar.set(Calendar.YEAR, year);
                BookLaterActivity.this.myCalendar.set(Calendar.MONTH, monthOfYear);
                BookLaterActivity.this.myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Picking today passes: myCalendar was created after cals and carries a slightly
                // later clock time. Any earlier day fails the check.
                if (BookLaterActivity.this.myCalendar.getTimeInMillis() >= cals.getTimeInMillis()) {
                    BookLaterActivity.this.year = BookLaterActivity.this.myCalendar.get(Calendar.YEAR);
                    BookLaterActivity.this.month = BookLaterActivity.this.myCalendar.get(Calendar.MONTH);
                    BookLaterActivity.this.day = BookLaterActivity.this.myCalendar.get(Calendar.DAY_OF_MONTH);
                    BookLaterActivity.this.txtDepartureDate.setText(new StringBuilder().append(BookLaterActivity.this.year).append("-").append(String.format("%02d", BookLaterActivity.this.month + 1)).append("-").append(String.format("%02d", BookLaterActivity.this.day)));
                    BookLaterActivity.this.selectedDate = BookLaterActivity.this.year + "-" + String.format("%02d", BookLaterActivity.this.month + 1) + "-" + String.format("%02d", BookLaterActivity.this.day);
                    // Returning here skips the toast. A rejected date leaves the label, year,
                    // month, day and selectedDate as they were.
                    return;
                }
                Toast.makeText(BookLaterActivity.this, "Departure date can not be a past date", Toast.LENGTH_SHORT).show();
            }
        };
        // The return date is checked against myCalendar as it stands when the date is picked, not
        // against the current time.
        this.datereturn = new OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // myCalenderReturn was reset to now by the label's click listener, so only its
                // date part changes and the current time of day stays.
                BookLaterActivity.this.myCalenderReturn.set(Calendar.YEAR, year);
                BookLaterActivity.this.myCalenderReturn.set(Calendar.MONTH, monthOfYear);
                BookLaterActivity.this.myCalenderReturn.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (BookLaterActivity.this.myCalenderReturn.getTimeInMillis() >= BookLaterActivity.this.myCalendar.getTimeInMillis()) {
                    BookLaterActivity.this.yearreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.YEAR);
                    BookLaterActivity.this.monthreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.MONTH);
                    BookLaterActivity.this.dayreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.DAY_OF_MONTH);
                    BookLaterActivity.this.txtReturnDate.setText(new StringBuilder().append(BookLaterActivity.this.yearreturn).append("-").append(String.format("%02d", BookLaterActivity.this.monthreturn + 1)).append("-").append(String.format("%02d", BookLaterActivity.this.dayreturn)));
                    BookLaterActivity.this.selectedReturnDate = BookLaterActivity.this.yearreturn + "-" + String.format("%02d", BookLaterActivity.this.monthreturn + 1) + "-" + String.format("%02d", BookLaterActivity.this.dayreturn);
                    return;
                }
                Toast.makeText(BookLaterActivity.this, "Arrival date can not be a past date", Toast.LENGTH_SHORT).show();
            }
        };

        this.txtDepartureDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Resets myCalendar and the departure fields to now each time, so the picker
                // always opens on today rather than on the last choice.
                BookLaterActivity.this.myCalendar = Calendar.getInstance();
                BookLaterActivity.this.year = BookLaterActivity.this.myCalendar.get(Calendar.YEAR);
                BookLaterActivity.this.month = BookLaterActivity.this.myCalendar.get(Calendar.MONTH);
                BookLaterActivity.this.day = BookLaterActivity.this.myCalendar.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(BookLaterActivity.this, BookLaterActivity.this.date, BookLaterActivity.this.myCalendar.get(Calendar.YEAR), BookLaterActivity.this.myCalendar.get(Calendar.MONTH), BookLaterActivity.this.myCalendar.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        txtReturnDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same reset for the return side; the return picker also opens on today.
                BookLaterActivity.this.myCalenderReturn = Calendar.getInstance();
                BookLaterActivity.this.yearreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.YEAR);
                BookLaterActivity.this.monthreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.MONTH);
                BookLaterActivity.this.dayreturn = BookLaterActivity.this.myCalenderReturn.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(BookLaterActivity.this, BookLaterActivity.this.datereturn, BookLaterActivity.this.myCalenderReturn.get(Calendar.YEAR), BookLaterActivity.this.myCalenderReturn.get(Calendar.MONTH), BookLaterActivity.this.myCalenderReturn.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        txtDepartureTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                // HOUR_OF_DAY runs from 0 to 23, matching the 24-hour picker below.
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                // The callback writes the label and selectedTime together as HH:mm with zero
                // padding, so 9 and 5 become "09:05".
                TimePickerDialog mTimePicker = new TimePickerDialog(BookLaterActivity.this, new OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        BookLaterActivity.this.txtDepartureTime.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                        BookLaterActivity.this.selectedTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Select Departure Time");
                mTimePicker.show();
            }
        });

        txtReturnTime.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                // Mirrors the departure time picker but stores the value in selectedReturnTime.
                TimePickerDialog mTimePicker = new TimePickerDialog(BookLaterActivity.this, new OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        BookLaterActivity.this.txtReturnTime.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
                        BookLaterActivity.this.selectedReturnTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Select Return Time");
                mTimePicker.show();
            }
        });

        this.submitBookLater.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The checks run in order, pickup, drop, date, time, and only the first missing
                // value is reported. Return date and time are not checked.
                if (BookLaterActivity.this.pickupLocation == null || BookLaterActivity.this.pickupLocation.equals("")) {

                    Toast.makeText(BookLaterActivity.this, "Please select Pickup location", Toast.LENGTH_SHORT).show();
                } else if (BookLaterActivity.this.dropoffLocation == null || BookLaterActivity.this.dropoffLocation.equals("")) {
                    Toast.makeText(BookLaterActivity.this, "Please select Drop location", Toast.LENGTH_SHORT).show();
                } else if (BookLaterActivity.this.selectedDate == null || BookLaterActivity.this.selectedDate.equals("")) {
                    Toast.makeText(BookLaterActivity.this, "Please select Departure Date", Toast.LENGTH_SHORT).show();
                } else if (BookLaterActivity.this.selectedTime == null) {
                    Toast.makeText(BookLaterActivity.this, "Please select Departure Time", Toast.LENGTH_SHORT).show();
                }else {
                    BookLaterActivity.this.submitBookLaterDate();
                }

            }
        });
        // Only radioOneWay hides the return section, and any other checked button shows it. Hiding
        // changes visibility only and leaves selectedReturnDate and selectedReturnTime as they
        // are.
        this.radioGroupTripType.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioOneWay) {
                    BookLaterActivity.this.linReturnDate.setVisibility(View.GONE);
                } else {
                    BookLaterActivity.this.linReturnDate.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected View getSnackbarAnchorView() {
        return null;
    }

    /**
     * On an OK result, data is read without a null check, so the map screen is expected to return
     * an intent with these extras.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled map screen leaves every location field as it was.
        if (requestCode == BOOKLATERRESULTACTI && resultCode == RESULT_OK) {
            this.pickupLocation = data.getExtras().getString("pick_up_location");
            this.dropoffLocation = data.getExtras().getString("drop_location");
            this.droplatLng = data.getExtras().getString("drop_location_latlng");
            this.userGpsLocation = data.getExtras().getString("user_location");
            // Combines the two extras, so "12.9" and "77.6" become "12.9,77.6", the form sent as
            // pickup_lat_long.
            this.picklatLng = data.getExtras().getString("latitude") + "," + data.getExtras().getString("longitude");
            // The labels show the place names, while the coordinates are kept only in the fields
            // for the request.
            this.txtPickLocation.setText(this.pickupLocation);
            this.txtDropLocation.setText(this.dropoffLocation);
        }
    }

    /**
     * Caches every view the screen uses. The return date and time row starts hidden and only
     * appears through the trip type listener.
     */
    private void inializeView() {
        this.spnVehicleType = (Spinner) findViewById(R.id.spnVehicleType);
        this.spnPackage = (Spinner) findViewById(R.id.spnPackage);
        this.txtPickLocation = (TextView) findViewById(R.id.txtPickLocation);
        this.txtDropLocation = (TextView) findViewById(R.id.txtDropLocation);
        this.radioGroupTripType = (RadioGroup) findViewById(R.id.radioGroupTripType);
        this.txtDepartureDate = (TextView) findViewById(R.id.txtDepartureDate);
        this.txtDepartureTime = (TextView) findViewById(R.id.txtDepartureTime);
        this.submitBookLater = (Button) findViewById(R.id.submitBookLater);
        this.linReturnDate = (LinearLayout) findViewById(R.id.linReturnDate);
        this.txtReturnDate = (TextView) findViewById(R.id.txtReturnDate);
        this.txtReturnTime = (TextView) findViewById(R.id.txtReturnTime);
        this.edtPassengerRemark = (EditText) findViewById(R.id.edtPassengerRemark);
        this.linReturnDate.setVisibility(View.GONE);
    }

    /**
     * Fetches packages for the given vehicle id and rebuilds the package spinner from the
     * response.
     */
    public void getPackages(String vehicleId) {
        // Posts vehicle_id to the list_packages endpoint and builds the package spinner in the
        // callback. Calls for different vehicles can overlap, and each completed response replaces
        // the adapter.
        Ion.with(this).load(WebServices.list_packages).setBodyParameter("vehicle_id", vehicleId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    public void onCompleted(Exception e, JsonObject result) {
                        // When the request fails, result is null and the spinner and list are left
                        // as they were.
                        if (result != null) {
                            Log.v("package", result.toString());
                            // The list is replaced before status is read, so a false status leaves
                            // it empty. An empty list still matches the one-entry placeholder
                            // spinner.
                            BookLaterActivity.this.packageModelsArrayList = new ArrayList();
                            boolean status = result.get("status").getAsBoolean();

                            try {
                                if (status) {
                                    JsonArray array = result.get("data").getAsJsonArray();
                                    // One slot more than the response holds, for the placeholder:
                                    // three packages give four entries, with names at positions 1
                                    // to 3.
                                    String[] packaGeArra = new String[(array.size() + 1)];
                                    packaGeArra[0] = "Select Package";
                                    for (int i = 0; i < array.size(); i++) {
                                        PackageModel packageModel = new PackageModel(array.get(i).getAsJsonObject().toString());
                                        packaGeArra[i + 1] = packageModel.getPackage_name();
                                        BookLaterActivity.this.packageModelsArrayList.add(packageModel);
                                    }
                                    ArrayAdapter<String> pacArrayAdapter = new ArrayAdapter(BookLaterActivity.this, android.R.layout.simple_spinner_item, packaGeArra);
                                    pacArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    BookLaterActivity.this.spnPackage.setAdapter(pacArrayAdapter);
                                } else {
                                    // With a false status, the spinner shows only the placeholder,
                                    // so submit sends an empty package_id.
                                    String[] packaGeArra = new String[]{"Select Package"};
                                    ArrayAdapter<String> pacArrayAdapter = new ArrayAdapter(BookLaterActivity.this, android.R.layout.simple_spinner_item, packaGeArra);
                                    pacArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    BookLaterActivity.this.spnPackage.setAdapter(pacArrayAdapter);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Preselect the package passed in with the intent, if any
                                try {
                                    // This runs in finally, so preselection is tried after both
                                    // branches and after a parsing failure. List index i is
                                    // selected as spinner position i + 1.
                                    if (BookLaterActivity.this.bookPackage != null) {
                                        for (int i = 0; i < BookLaterActivity.this.packageModelsArrayList.size(); i++) {
                                            if (BookLaterActivity.this.bookPackage.getPackage_id() == BookLaterActivity.this.packageModelsArrayList.get(i).getPackage_id()) {
                                                BookLaterActivity.this.spnPackage.setSelection(i + 1);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Called only from the submit listener after its checks pass. Everything it sends is read from
     * fields and views at this moment.
     */
    public void submitBookLaterDate() {
        // package_id is sent empty when the placeholder at position 0 is selected, or nothing is
        // (the package list never loaded), and otherwise reads index position - 1. trip_type is
        // "1" only for radioOneWay and "2" for any other checked id. The return date and time go
        // out as "" until picked, which includes every one-way trip. user_gps is read from the
        // tracker at submit time, not when the screen opened.
        AppDialog.getInstance().showDialog(this);
        // Vehicle type and id are both read from the Configs list at the vehicle spinner's
        // position. The remark is trimmed. Pickup and drop go out both as names and as the lat,lng
        // strings from the map result.
        Ion.with(this).load(WebServices.book_later).setBodyParameter("package_id", this.spnPackage.getSelectedItemPosition() <= 0 ? "" : String.valueOf(this.packageModelsArrayList.get(this.spnPackage.getSelectedItemPosition() - 1).getPackage_id())).setBodyParameter("passenger_id", UserInfo.getId()).setBodyParameter("vehicle_type", Configs.vehicle_models_arrayList.get(this.spnVehicleType.getSelectedItemPosition()).getName()).setBodyParameter("vehicle_id", String.valueOf(Configs.vehicle_models_arrayList.get(this.spnVehicleType.getSelectedItemPosition()).getId())).setBodyParameter("pickup_loc_type", this.pickupLocation).setBodyParameter("drop_loc_type", this.dropoffLocation).setBodyParameter("trip_type", this.radioGroupTripType.getCheckedRadioButtonId() == R.id.radioOneWay ? "1" : "2").setBodyParameter("departure_date", this.selectedDate).setBodyParameter("departure_time", this.selectedTime).setBodyParameter("retern_date", this.selectedReturnDate).setBodyParameter("retern_time", this.selectedReturnTime).setBodyParameter("user_gps", this.tracker.getLatitude() + "," + this.tracker.getLongitude()).setBodyParameter("user_gps_text", this.userGpsLocation).setBodyParameter("passanger_remark", this.edtPassengerRemark.getText().toString().trim()).setBodyParameter("pickup_lat_long", this.picklatLng).setBodyParameter("drop_lat_long", this.droplatLng).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            public void onCompleted(Exception e, JsonObject result) {
                // The progress dialog is closed before the result is inspected, so it also closes
                // when the request fails and result is null. The screen finishes only when status
                // is true. A failure or a false status shows a try-again message and keeps the
                // form open.
                AppDialog.getInstance().dismissDialog();
                if (result != null) {
                    Log.v("package", result.toString());
                    try {
                        // A response without a boolean "status" throws inside the try and is only
                        // printed, so no toast is shown.
                        if (result.get("status").getAsBoolean()) {
                            Toast.makeText(BookLaterActivity.this, "Data Submitted successfully", Toast.LENGTH_SHORT).show();
                            // Closing the screen is the only visible sign of success besides the
                            // toast. The form stays open in every other case.
                            BookLaterActivity.this.finish();
                        } else {
                            Toast.makeText(BookLaterActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(BookLaterActivity.this, R.string.try_agin, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Spinner adapter for the vehicle model list. The closed spinner and its drop-down both show
     * each model's name and icon.
     */
    class CustomAdapter extends ArrayAdapter<String> {
        private Activity activity;
        private ArrayList data;
        LayoutInflater inflater;
        public Resources res;
        VehicleModel tempValues = null;

        /**
         * objects is expected to hold VehicleModel items, since getCustomView casts each element
         * to VehicleModel.
         */
        public CustomAdapter(BookLaterActivity activitySpinner, int textViewResourceId, ArrayList objects) {
            super(activitySpinner, textViewResourceId, objects);
            this.activity = activitySpinner;
            this.data = objects;
            this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The drop-down and the closed spinner share one layout, so the selected item also shows
         * its icon.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View row = this.inflater.inflate(R.layout.vehicle_model_item, parent, false);
            this.tempValues = null;
            this.tempValues = (VehicleModel) this.data.get(position);
            TextView label = (TextView) row.findViewById(R.id.txtModelName);
            ImageView companyLogo = (ImageView) row.findViewById(R.id.vehicleModel);
            label.setText(this.tempValues.getName());
            // A bitmap already held by the model is shown directly. Otherwise Picasso loads the
            // icon from BASE_URL plus the model's icon path.
            if (this.tempValues.getAvilableBmp() != null) {
                companyLogo.setImageBitmap(this.tempValues.getAvilableBmp());
            } else {
                // The URL is built from Configs.vehicle_models_arrayList at the same position,
                // which is the same list given to this adapter in onCreate.
                Picasso.with(this.activity).load(WebServices.BASE_URL + Configs.vehicle_models_arrayList.get(position).getAvailable_icon()).into(companyLogo);
            }
            return row;
        }
    }
}
