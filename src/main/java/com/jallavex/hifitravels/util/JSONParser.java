/*
 * Sends a GET or POST request to a URL and reads the whole reply body, using the error stream for
 * status 400 and above. The body is then parsed into a JSONObject. A failed request, an empty read
 * or an unparsable body all return null instead of throwing.
 */
package com.jallavex.hifitravels.util;

import android.util.Log;
import android.util.Pair;

import com.jallavex.hifitravels.Configs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    static InputStream is = null;

    /**
     * The params are only sent for "POST", and a null method throws inside the try, so the call
     * returns null.
     */
    public JSONObject makeHttpRequest(String url, String method, List<Pair<String, String>> params) {
        HttpURLConnection httpConn = null;
        // each call keeps its own reply, so a failed call never hands back an earlier one
        JSONObject jObj = null;
        String responseStr = null;
        try {
            Log.v("Request", url);
            URL obj = new URL(url);
            httpConn = (HttpURLConnection) obj.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // The match is exact, so "post" or any other value is sent as a GET.
            if (method.equals("POST")) {
                httpConn.setRequestMethod("POST");
                DataOutputStream wr = new DataOutputStream(
                        httpConn.getOutputStream());
                // The body is whatever Configs.getQuery builds from params, written as raw bytes.
                wr.writeBytes(Configs.getQuery(params));
                wr.flush();
                wr.close();
            } else {
                httpConn.setRequestMethod("GET");
            }
            StringBuffer response = new StringBuffer();

            InputStream input;

            // error responses carry their body on the error stream
            if (httpConn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                input = new BufferedInputStream(httpConn.getErrorStream());
            } else {
                input = new BufferedInputStream(httpConn.getInputStream());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line;

            // Each line gets '\r' appended, so the body "{\n\"a\":1\n}" becomes "{\r\"a\":1\r}\r",
            // which JSON still parses because '\r' counts as whitespace.
            while ((line = in.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            in.close();
            responseStr = response.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConn != null) {
                // Disconnecting first is fine because parsing only uses the string that was
                // already read.
                httpConn.disconnect();
            }

            // Parsing runs in finally, so it happens even after a request exception. With no
            // body, or on a JSONException, null is returned.
            try {
                if (responseStr != null) jObj = new JSONObject(responseStr);
            } catch (JSONException e) {
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            }
        }
        return jObj;
    }
}
