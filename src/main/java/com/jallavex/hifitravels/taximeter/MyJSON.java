/*
 * Stores ride data, a list of waiting periods and two append-only logs as text files under
 * Configs.fileDirectory, and computes waiting seconds from the stored periods. The waiting file
 * holds a JSON object whose "data" array lists {"start","stop"} entries. setwaintingTime opens and
 * closes periods, setMissingWaitingMinit appends one closed period, and getWaitingTimeCout sums
 * the periods against the current ride's start time from PrefUtils. Each log write goes to both
 * the full log and the latest log, and the mismatch methods compare the first <...> code in the
 * full log with the ride code.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJSON {


    /**
     * Overwrites the ride data file with the given text, creating the directory tree first; write
     * errors are only logged, so callers get no signal of failure.
     */
    public static void saveData(Context mContext, String mJsonResponse) {
        try {
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            // FileWriter without the append flag truncates the file, so each call replaces the
            // whole content.
            FileWriter file = new FileWriter(Configs.fileDirectory + Configs.fileName);
            file.write(mJsonResponse);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the whole ride data file as one string in the platform default charset. On any
     * IOException, such as a missing file, it overwrites the file with "" and returns null, so
     * once that write succeeds the next read returns an empty string instead of null.
     */
    public static String getData(Context mContext) {
        String jsonString = null;
        try {
            File f = new File(Configs.fileDirectory + Configs.fileName);
            //make sure the directory exists
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            FileInputStream is = new FileInputStream(f);
            // available() is used as the full file size, so the buffer is sized to the remaining
            // bytes of the file.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer);
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            saveData(mContext, "");
            return null;
        }
        return jsonString;
    }

    /**
     * Same overwrite behaviour as saveData, but for the waiting-time file that holds the period
     * JSON.
     */
    public static void saveWaitindTimeData(Context mContext, String mJsonResponse) {
        try {
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            FileWriter file = new FileWriter(Configs.fileDirectory + Configs.fileNameWaitingTime);
            file.write(mJsonResponse);
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }


    /**
     * Same read-or-reset behaviour as getData, for the waiting-time file. Callers pass the result
     * straight to new JSONObject, so a null or "" result throws there and sends them to their
     * catch path.
     */
    public static String getWaitingTimeData(Context mContext) {
        String jsonString = null;
        try {
            File f = new File(Configs.fileDirectory + Configs.fileNameWaitingTime);
            //make sure the directory exists
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer);
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            saveWaitindTimeData(mContext, "");
            return null;
        }
        return jsonString;
    }


    /**
     * Keeps at most one open period, one whose "stop" is "", and only as the last entry. A start
     * appends a new entry only when the last one is closed, and a stop closes the last entry only
     * when it is open, so repeated starts or stops change nothing. With no periods, a start writes
     * the first one and a stop writes nothing. Times must use the "yyyy-MM-dd
     * HH:mm:ss" pattern that getWaitingTimeCout parses.
     */
    public static void setwaintingTime(Context mContext, boolean isStart) {
        try {
            // If the file is missing, empty or not JSON, this throws and control moves to the
            // catch block, which starts a new list only for a start call.
            JSONObject oldData = new JSONObject(MyJSON.getWaitingTimeData(mContext));
            JSONArray dataArray = oldData.optJSONArray("data");
            // An absent or empty "data" array skips this branch and falls through to the
            // first-period case.
            if (oldData != null && dataArray != null && dataArray.length() != 0) {
                if (isStart) {
                    JSONObject cur_locCheck = dataArray.optJSONObject(dataArray.length() - 1);
                    // optString returns "" for a missing key, so a last entry without "stop"
                    // counts as open and the start is ignored.
                    if (cur_locCheck.optString("stop") != null && !cur_locCheck.optString("stop").equals("")) {
                        JSONObject object = new JSONObject();
                        JSONObject cur_loc = new JSONObject();
                        cur_loc.put("start", Configs.getCurrentDateAndTime());
                        cur_loc.put("stop", "");
                        // dataArray is changed in place and wrapped in a fresh object, so any
                        // top-level keys other than "data" in the old file are dropped on save.
                        dataArray.put(cur_loc);
                        object.put("data", dataArray);
                        saveWaitindTimeData(mContext, object.toString());
                    }
                } else {
                    JSONObject object = new JSONObject();
                    JSONObject cur_loc = dataArray.optJSONObject(dataArray.length() - 1);
                    // A missing "stop" key also yields "", so such an entry is treated as open and
                    // gets closed.
                    if (cur_loc.optString("stop") == null || cur_loc.optString("stop").equals("")) {
                        cur_loc.put("stop", Configs.getCurrentDateAndTime());
                        // put at an existing index replaces that entry; cur_loc is the object
                        // already held there, so the array keeps the updated entry.
                        dataArray.put(dataArray.length() - 1, cur_loc);
                        object.put("data", dataArray);
                        saveWaitindTimeData(mContext, object.toString());
                    }
                }
            } else if (isStart) {
                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject cur_loc = new JSONObject();
                cur_loc.put("start", Configs.getCurrentDateAndTime());
                cur_loc.put("stop", "");
                jsonArray.put(cur_loc);
                object.put("data", jsonArray);
                saveWaitindTimeData(mContext, object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A stop on an unreadable file is dropped, since there is no open period to close.
            if (!isStart) return;
            try {
                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject cur_loc = new JSONObject();
                cur_loc.put("start", Configs.getCurrentDateAndTime());
                cur_loc.put("stop", "");
                jsonArray.put(cur_loc);
                object.put("data", jsonArray);
                saveWaitindTimeData(mContext, object.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Appends one closed period whose length is the ride model's waiting_time minus the seconds
     * counted so far. The period runs from now to now plus that difference. Example: waiting_time
     * "300" with 180 counted seconds gives 120, so a period from 10:00:00 to 10:02:00. If the last
     * stored entry is still open, nothing is written.
     */
    public static void setMissingWaitingMinit(Context mContext) {
        try {
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);
            int waitingTime = (int) getWaitingTimeCout(mContext);
            int waitingTimeRide = 0;
            if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals("")) {
                // A non-numeric waiting_time throws NumberFormatException and moves control to the
                // catch block.
                waitingTimeRide = Integer.valueOf(rideDataModel.getWaiting_time());
            }
            waitingTime = waitingTimeRide - waitingTime;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            String startDAte = df.format(calendar.getTime());
            // Calendar.add rolls minutes, hours and the date as needed, so 23:59:30 plus 60
            // seconds gives 00:00:30 on the next day.
            calendar.add(Calendar.SECOND, waitingTime);
            System.out.println(calendar.getTime());
            String endDate = df.format(calendar.getTime());

            JSONObject oldData = new JSONObject(MyJSON.getWaitingTimeData(mContext));
            JSONArray dataArray = oldData.optJSONArray("data");
            if (oldData != null && dataArray != null && dataArray.length() != 0) {

                JSONObject cur_locCheck = dataArray.optJSONObject(dataArray.length() - 1);
                // Appends only after a closed last entry; with an open last period the computed
                // span is discarded.
                if (cur_locCheck.optString("stop") != null && !cur_locCheck.optString("stop").equals("")) {
                    JSONObject object = new JSONObject();
                    JSONObject cur_loc = new JSONObject();
                    cur_loc.put("start", startDAte);
                    cur_loc.put("stop", endDate);
                    dataArray.put(cur_loc);
                    object.put("data", dataArray);
                    saveWaitindTimeData(mContext, object.toString());
                }

            } else {
                // With an absent or empty "data" array, the file is replaced by a list holding
                // only this period.
                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject cur_loc = new JSONObject();
                cur_loc.put("start", startDAte);
                cur_loc.put("stop", endDate);
                jsonArray.put(cur_loc);
                object.put("data", jsonArray);
                saveWaitindTimeData(mContext, object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback recomputes the span and writes a list holding only the new period,
            // replacing whatever the waiting file held. getWaitingTimeCout returns 0 for an
            // unreadable file, so the span then equals the full waiting_time.
            try {
                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);
                int waitingTime = (int) getWaitingTimeCout(mContext);
                int waitingTimeRide = 0;
                if (rideDataModel.getWaiting_time() != null && !rideDataModel.getWaiting_time().equals("")) {
                    waitingTimeRide = Integer.valueOf(rideDataModel.getWaiting_time());
                }
                waitingTime = waitingTimeRide - waitingTime;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                String startDAte = df.format(calendar.getTime());
                calendar.add(Calendar.SECOND, waitingTime);
                System.out.println(calendar.getTime());
                String endDate = df.format(calendar.getTime());

                JSONObject object = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject cur_loc = new JSONObject();
                cur_loc.put("start", startDAte);
                cur_loc.put("stop", endDate);
                jsonArray.put(cur_loc);
                object.put("data", jsonArray);
                saveWaitindTimeData(mContext, object.toString());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Sums the period lengths in milliseconds and returns whole seconds, truncated. For example,
     * 10:00:00 to 10:02:30 is 150000 ms, which returns 150.
     */
    public static long getWaitingTimeCout(Context mContext) {
        // Sums in milliseconds and converts once at the end, so sub-second parts of separate
        // periods add up before truncation.
        long waitingMillis = 0;
        try {

            JSONObject oldData = new JSONObject(MyJSON.getWaitingTimeData(mContext));
            JSONArray dataArray = oldData.optJSONArray("data");
            // If "data" is absent, dataArray is null and length() throws, and the finally block
            // then returns 0.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject objectDate = dataArray.getJSONObject(i);
                // Entries with an empty or missing "start" add nothing.
                if (objectDate.optString("start") != null && !objectDate.optString("start").equals("")) {
                    //Skip waiting periods that started before the ride started
                    {
                        // The ride model is reloaded for each entry; when the ride has no
                        // start_time, these checks filter nothing out.
                        RideDataModel dataModelStratTime = PrefUtils.getCurrentRideData(mContext);
                        if (dataModelStratTime != null && dataModelStratTime.getStart_time() != null && !dataModelStratTime.getStart_time().equals("")) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date dStartRideWaitin = df.parse(objectDate.optString("start"));
                            Date dStart = df.parse(dataModelStratTime.getStart_time());
                            // Only strictly earlier starts are skipped, so a period that starts in
                            // the same second as the ride is counted.
                            if (dStartRideWaitin.getTime() < dStart.getTime()) {
                                continue;

                            }
                        }
                    }

                    // A closed period counts as stop minus start; an open period counts up to now,
                    // and only while PrefUtils reports waiting.
                    if (objectDate.optString("stop") != null && !objectDate.optString("stop").equals("")) {

                        //Skip waiting periods that ended before the ride started
                        {
                            RideDataModel dataModelStopTime = PrefUtils.getCurrentRideData(mContext);
                            if (dataModelStopTime != null && dataModelStopTime.getStart_time() != null && !dataModelStopTime.getStart_time().equals("")) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date dStopRideWaitin = df.parse(objectDate.optString("stop"));
                                Date dStop = df.parse(dataModelStopTime.getStart_time());
                                // A closed period reaching this check already started at or after
                                // the ride start, so this skips only entries whose stop lies
                                // before that start.
                                if (dStopRideWaitin.getTime() < dStop.getTime()) {
                                    continue;
                                }
                            }


                        }

                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date dStart = df.parse(objectDate.optString("start"));
                        long duration = df.parse(objectDate.optString("stop")).getTime() - dStart.getTime();
                        waitingMillis = waitingMillis + duration;
                    } else {
                        // An open period with the waiting flag off adds nothing.
                        if (PrefUtils.getIsWainting(mContext)) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date dStart = df.parse(objectDate.optString("start"));
                            Date dStop = df.parse(Configs.getCurrentDateAndTime());
                            // Inside this branch "stop" is already empty, so dStop stays at the
                            // current time.
                            if (objectDate.optString("stop") != null && !objectDate.optString("stop").equals("")) {
                                dStop = df.parse(objectDate.optString("stop"));
                            }
                            long duration = dStop.getTime() - dStart.getTime();
                            waitingMillis = waitingMillis + duration;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any parse or JSON failure ends the loop, and the finally block still returns the
            // periods summed so far.
            e.getLocalizedMessage();
        } finally {
            // A return inside finally discards any exception, so the caller always gets a number.
            // Example: periods of 150000 ms and 45500 ms give 195500 ms, returned as 195.
            return TimeUnit.MILLISECONDS.toSeconds(waitingMillis);
        }
    }


    /**
     * Save Log Data
     */

    public static void savelogData(Context mContext, String mJsonResponse) {
        // Appends the text and a line separator to the full log, then, through finally, also
        // appends it to the latest log even if this write failed. The toast appears only when the
        // directory had to be created, and Toast needs a thread with a Looper.
        try {
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
                Toast.makeText(mContext, "Log File Created in " + new File(Configs.fileDirectory).getAbsolutePath() + " location", Toast.LENGTH_SHORT).show();
            }
            // The second argument true opens the file in append mode, so it grows with each call.
            FileWriter file = new FileWriter(Configs.fileDirectory + Configs.log_temp, true);
            file.write(mJsonResponse);
            file.write(System.getProperty("line.separator"));
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        } finally {
            saveLatestlogData(mContext, mJsonResponse);
        }
    }

    /**
     * Appends the text and a line separator to the latest log file; savelogData calls this after
     * each full-log write, so both files receive every entry written through it.
     */
    public static void saveLatestlogData(Context mContext, String mJsonResponse) {
        try {
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
                Toast.makeText(mContext, "Log Latest File Created in " + new File(Configs.fileDirectory).getAbsolutePath() + " location", Toast.LENGTH_SHORT).show();
            }
            FileWriter file = new FileWriter(Configs.fileDirectory + Configs.log_latest_temp, true);
            file.write(mJsonResponse);
            file.write(System.getProperty("line.separator"));
            file.flush();
            file.close();
        } catch (IOException e) {
            Log.e("TAG", "Error in Writing: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the whole latest log; unlike getData, it returns null on error without writing an
     * empty file.
     */
    public static String getLatestLogData(Context mContext) {
        String jsonString = null;
        try {
            File f = new File(Configs.fileDirectory + Configs.log_latest_temp);
            //make sure the directory exists
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer);
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            return null;
        }
        return jsonString;
    }

    /**
     * Reads the whole full log and returns null on error; both mismatch methods read the log
     * through this method.
     */
    public static String getLogData(Context mContext) {
        String jsonString = null;
        try {
            File f = new File(Configs.fileDirectory + Configs.log_temp);
            //make sure the directory exists
            if (!new File(Configs.fileDirectory).exists()) {
                new File(Configs.fileDirectory).mkdirs();
            }
            FileInputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer);
        } catch (IOException e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            return null;
        }
        return jsonString;
    }

    /**
     * Takes the text between the first "<" and the first ">" in the full log as a ride code and
     * reports a mismatch only when it is exactly 11 characters long and differs from the current
     * ride's code. Example: "x<ABCDEFGHIJK>" against ride code "ZZZZZZZZZZZ" gives true. A null
     * log, or markers that give an invalid range, throw inside the try and give false.
     */
    public static boolean isRideMismatchwithData(Context mContext) {
        boolean mismatch = false;
        try {
            String str = MyJSON.getLogData(mContext);
            // With no "<", indexOf returns -1, so the substring starts at index 0.
            String subString = str.substring(str.indexOf("<") + 1, str.indexOf(">"));
            Log.e("TAG", "Finde Code: " + subString);
            RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);
            if (rideDataModel != null && rideDataModel.getRide_code() != null) {
                // Codes of any other length are not compared, so the result stays false for them.
                if (subString.length() == 11 && !rideDataModel.getRide_code().equals(subString)) {
                    mismatch = true;
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
        }
        return mismatch;
    }


    // Rewrites the log file with the current ride code in place of a mismatched one
    public static void removeMismatchRideCode(Context mContext) {
        // Reads the log, deletes the file, and then in finally rewrites it through savelogData.
        // The delete must come first because savelogData appends, so without it the corrected text
        // would follow the old text.
        String str = null;
        try {
            str = MyJSON.getLogData(mContext);
            File file = new File(Configs.fileDirectory + Configs.log_temp);
            if (file.exists()) {
                if (file.delete()) {
                    System.out.println("file Deleted :" + file.getPath());
                } else {
                    System.out.println("file not Deleted :" + file.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // If str is null, this throws and the finally below skips the rewrite.
                String subString = str.substring(str.indexOf("<") + 1, str.indexOf(">"));
                Log.e("TAG", "Finde Code: " + subString);
                RideDataModel rideDataModel = PrefUtils.getCurrentRideData(mContext);
                if (rideDataModel != null && rideDataModel.getRide_code() != null) {
                    if (subString.length() == 11 && !rideDataModel.getRide_code().equals(subString)) {
                        // replaceAll treats the old code as a regular expression and replaces
                        // every occurrence in the log, not only the first marker.
                        str = str.replaceAll(subString, rideDataModel.getRide_code());
                    }
                }
            } catch (Exception e) {
                Log.e("TAG", "Error in Reading: " + e.getLocalizedMessage());
            } finally {
                // The rewrite also goes through saveLatestlogData, so the whole corrected log is
                // appended to the latest log as one entry.
                if (str != null && PrefUtils.getCurrentRideData(mContext) != null) {
                    savelogData(mContext, str);
                }
            }
        }

    }
}
