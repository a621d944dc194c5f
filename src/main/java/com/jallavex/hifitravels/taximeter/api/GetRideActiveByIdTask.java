/*
 * Looks up the signed-in user's active rides on the server and merges them into the ride stored in
 * preferences. doInBackground posts the user id and keeps the raw reply in responseStr.
 * onPostExecute reads that field. With one ride it merges straight away; with several it asks the
 * user to pick one. The merged ride is saved, AfterTask starts GetTarriffTask and refreshes
 * InfoFragment. A bad reply, a false status or an empty list resets the stored ride to an empty
 * model.
 */
package com.jallavex.hifitravels.taximeter.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.io.WebServices;
import com.jallavex.hifitravels.taximeter.fragments.InfoFragment;
import com.jallavex.hifitravels.taximeter.models.RideDataModel;
import com.jallavex.hifitravels.taximeter.models.UserProfile;
import com.jallavex.hifitravels.taximeter.services.LocationData;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRideActiveByIdTask extends AsyncTask<String, String, String> {
    /**
     * Must be an AppCompatActivity, because every refresh of InfoFragment casts it to one.
     */
    Context mContext;
    ProgressDialog progressDialog;
    /**
     * Raw reply body, written on the background thread and read in onPostExecute; it stays null if
     * the request threw.
     */
    String responseStr;
    /**
     * The progress dialog appears as soon as the task is built, before execute, and is dismissed
     * in the finally of doInBackground.
     */
    public GetRideActiveByIdTask(Context context) {
        mContext = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            String strURL = WebServices.BASE_URL + "ride_active_user.php";
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches (false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The user id comes from the stored profile, so a user must be saved before this task
            // runs.
            UserProfile userProfile = PrefUtils.getCurrentUser(mContext);
            List<Pair<String,String>> requestParams = new ArrayList<>();
            requestParams.add(new Pair<>("user_id",String.valueOf(userProfile.getId())));
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());

            // The POST body is the query string that Configs.getQuery builds from the single
            // user_id pair.
            wr.writeBytes(Configs.getQuery(requestParams));
            wr.flush();
            wr.close();
            // Get response
            BufferedInputStream in;
            // For status 400 and above HttpURLConnection.getInputStream throws, so the error
            // stream is read instead. The error body still reaches responseStr and is parsed like
            // a normal reply.
            if (urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
            } else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer response = new StringBuffer();
            // Each line gets a '\r' in place of its line break; JSON parsing treats it as
            // whitespace.
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            // The result is kept in a field rather than returned, which is why onPostExecute
            // ignores its result argument.
            responseStr = response.toString();
            Log.d("Login data::::", responseStr);
            System.out.println("Login data::::" + responseStr);

        } catch (Exception e) {
            // Any failure before the read completes leaves responseStr null, which onPostExecute
            // treats as "keep the stored ride".
            e.printStackTrace();
            // Logs errors
        } finally {
            // Runs on success and on failure, so the dialog never stays open after the request
            // ends.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {

            // If the request failed, responseStr is null: the stored ride is kept as it is.
            if (responseStr == null) {
                return;
            }
            JSONObject jobject = new JSONObject(responseStr);
            System.out.println("REsponse on post" + responseStr);
            // optBoolean gives false when "status" is missing or not a boolean, which sends
            // control to the reset branch below.
            boolean status = jobject.optBoolean("status");
            if (status) {
                JSONArray data = jobject.optJSONArray("data");
                if (data != null && data.length() > 0) {


                    // Exactly one active ride is merged without asking; two or more go to the
                    // chooser dialog in the else branch.
                    if (data.length() == 1) {

                        RideDataModel serverRide = new RideDataModel(data.optJSONObject(0).toString());
                        // The locally stored ride keeps the meter's own distance and waiting time,
                        // which the merge compares with the server's.
                        RideDataModel currentRide = PrefUtils.getCurrentRideData(mContext);
                        try {
                            // The waiting flag is set from the server only when no local ride
                            // exists. An existing ride keeps its own flag.
                            if (currentRide == null) {
                                currentRide = new RideDataModel();
                                // Only the exact string "true" sets waiting; null, empty or any
                                // other text clears it.
                                if (serverRide.getIsWainting() != null && !serverRide.getIsWainting().equals("") && serverRide.getIsWainting().equals("true")) {
                                    PrefUtils.setIsWaiting(true, mContext);
                                } else {
                                    PrefUtils.setIsWaiting(false, mContext);
                                }

                            }
                            if (serverRide == null) {
                                currentRide = new RideDataModel();

                            } else {
                                // Identity, tariff, locations and times always take the server's
                                // values; only distance and waiting time are compared.
                                currentRide.setRide_code(serverRide.getRide_code());
                                currentRide.setRide_id(serverRide.getRide_id());
                                currentRide.setTariff_id(serverRide.getTariff_id());
                                currentRide.setPick_location(serverRide.getPick_location());
                                currentRide.setDrop_location(serverRide.getDrop_location());
                                currentRide.setStart_time(serverRide.getStart_time());
                                currentRide.setStop_time(serverRide.getStop_time());
                                // Keep whichever distance is larger, local or server
                                if (currentRide.getDistance() != null && !currentRide.getDistance().equals("") && serverRide.getDistance() != null && !serverRide.getDistance().equals("")) {
                                    // A non-numeric distance throws NumberFormatException here.
                                    // The catch below skips the rest of the merge, but finally
                                    // still saves the partly merged ride.
                                    Float currenDistance = Float.parseFloat(currentRide.getDistance());
                                    Float serverdist = Float.parseFloat(serverRide.getDistance());
                                    if (serverdist > currenDistance) {
                                        currentRide.setDistance(serverRide.getDistance());
                                        LocationData.getInstance().setDistance(serverdist);
                                    } else {
                                        currentRide.setDistance(currentRide.getDistance());
                                        LocationData.getInstance().setDistance(currenDistance);

                                    }

                                }
                                // Waiting time can only grow: the server value replaces the local
                                // one only when it is larger. LocationData is not touched here.
                                if (currentRide.getWaiting_time() != null && !currentRide.getWaiting_time().equals("") && serverRide.getWaiting_time() != null &&
                                        !serverRide.getWaiting_time().equals("")) {
                                    Float currewaiting = Float.parseFloat(currentRide.getWaiting_time());
                                    Float serverwaiting = Float.parseFloat(serverRide.getWaiting_time());
                                    if (serverwaiting > currewaiting) {
                                        currentRide.setWaiting_time(serverRide.getWaiting_time());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        } finally {
                            // Runs whether or not the merge threw. The tariff read result is
                            // discarded; the save and the follow-up tariff fetch always happen.
                            PrefUtils.getCurrentTarriff(mContext);
                            PrefUtils.setCurrentRideData(currentRide, mContext);
                            // AfterTask starts GetTarriffTask, which reads the tariff_id just
                            // saved, and then refreshes InfoFragment.
                            new AfterTask().execute();

                        }
                    } else {
                        // The list and the label array are filled in the same loop, so a dialog
                        // index maps straight to its ride.
                        final ArrayList<RideDataModel> rideDataModelArrayList = new ArrayList<RideDataModel>();
                        String[] rideCodeArra = new String[data.length()];
                        for (int i = 0; i < data.length(); i++) {
                            RideDataModel serverRide = new RideDataModel(data.optJSONObject(i).toString());
                            rideDataModelArrayList.add(serverRide);
                            // Label is the ride code plus its server distance. Example: code
                            // "AB12" with distance "4.2" gives "AB12 (4.2/m)".
                            rideCodeArra[i] = serverRide.getRide_code() + " (" + serverRide.getDistance() + "/m)";
                        }
                        AlertDialog.Builder alerRideMode = new AlertDialog.Builder(mContext);
                        alerRideMode.setTitle("Choose Ride to Continue");
                        // Not cancelable, so the dialog closes only when a ride is chosen, and
                        // every close runs the merge.
                        alerRideMode.setCancelable(false);
                        // Item 0 starts checked, but nothing happens until a row is tapped; the
                        // tapped index is passed as i.
                        alerRideMode.setSingleChoiceItems(rideCodeArra, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                RideDataModel serverRide = rideDataModelArrayList.get(i);

                                // The stored ride is read at tap time, not when the dialog was
                                // built.
                                RideDataModel currentRide = PrefUtils.getCurrentRideData(mContext);
                                try {
                                    // As in the single-ride branch, with no local ride the chosen
                                    // ride is copied into a new one.
                                    if (currentRide == null) {
                                        // Unlike the single-ride branch, the waiting flag is not
                                        // set here.
                                        currentRide = new RideDataModel();
                                    }
                                    if ( currentRide != null) {

                                        currentRide.setRide_code(serverRide.getRide_code());
                                        currentRide.setRide_id(serverRide.getRide_id());
                                        currentRide.setTariff_id(serverRide.getTariff_id());
                                        currentRide.setPick_location(serverRide.getPick_location());
                                        currentRide.setDrop_location(serverRide.getDrop_location());
                                        currentRide.setStart_time(serverRide.getStart_time());
                                        currentRide.setStop_time(serverRide.getStop_time());
                                        // Same larger-wins rule for distance, and the same
                                        // LocationData sync, as the single-ride branch.
                                        if (currentRide.getDistance() != null && !currentRide.getDistance().equals("") && serverRide.getDistance() != null && !serverRide.getDistance().equals("")) {
                                            Float currenDistance = Float.parseFloat(currentRide.getDistance());
                                            Float serverdist = Float.parseFloat(serverRide.getDistance());
                                            if (serverdist > currenDistance) {
                                                currentRide.setDistance(serverRide.getDistance());
                                                LocationData.getInstance().setDistance(serverdist);
                                            } else {
                                                currentRide.setDistance(currentRide.getDistance());
                                                LocationData.getInstance().setDistance(currenDistance);
                                            }

                                        }

                                        // Waiting time only moves up, as in the single-ride
                                        // branch.
                                        if (currentRide.getWaiting_time() != null && !currentRide.getWaiting_time().equals("") && serverRide.getWaiting_time() != null &&
                                                !serverRide.getWaiting_time().equals("")) {
                                            Float currewaiting = Float.parseFloat(currentRide.getWaiting_time());
                                            Float serverwaiting = Float.parseFloat(serverRide.getWaiting_time());
                                            if (serverwaiting > currewaiting) {
                                                currentRide.setWaiting_time(serverRide.getWaiting_time());
                                            }
                                        }

                                    } else {
                                        currentRide = new RideDataModel();

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    PrefUtils.getCurrentTarriff(mContext);
                                    // Saved even if parsing failed part way, then the tariff is
                                    // fetched and InfoFragment refreshed through AfterTask.
                                    PrefUtils.setCurrentRideData(currentRide, mContext);
                                    new AfterTask().execute();

                                }
                            }
                        });
                        // show returns at once, so onPostExecute finishes first. The finally below
                        // refreshes InfoFragment before the choice, and AfterTask refreshes it
                        // again after.
                        alerRideMode.show();
                    }

                } else {
                    // Status true but no rides: the stored ride is cleared to an empty model.
                    PrefUtils.setCurrentRideData(new RideDataModel(), mContext);
                }
            } else {
                // Status false or missing: the stored ride is cleared.
                PrefUtils.setCurrentRideData(new RideDataModel(), mContext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON also clears the stored ride, unlike the null-response case, which
            // returns early.
            PrefUtils.setCurrentRideData(new RideDataModel(), mContext);
        } catch (Exception e) {
            e.printStackTrace();
            PrefUtils.setCurrentRideData(new RideDataModel(), mContext);
        }
        finally {
            // Runs on every path, including the early return for a null response. The fragment is
            // told a reply arrived even when nothing changed.
            Fragment f = ((AppCompatActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.infoContainer);
            if (f instanceof InfoFragment) {
                ((InfoFragment) f).setResponseFromService();
            }
        }

    }
    /**
     * Starts a fresh GetTarriffTask; called from AfterTask's background step.
     */
    void calltask(){
        new GetTarriffTask().execute();
    }

    /**
     * Follow-up task run after a ride is saved: it starts the tariff fetch, then refreshes
     * InfoFragment on the UI thread.
     */
    class AfterTask extends AsyncTask<String, String, String>{

        @Override
        protected String doInBackground(String... strings) {
            calltask();
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            // Same lookup as the outer finally: only an InfoFragment in infoContainer is
            // refreshed, and any other fragment or none is ignored.
            Fragment f = ((AppCompatActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.infoContainer);
            if (f instanceof InfoFragment) {
                ((InfoFragment) f).setResponseFromService();
            }
        }
    }
}
