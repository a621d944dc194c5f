/*
 * Sends a form-encoded POST of the given pairs to WebServices.BASE_URL plus the file name, and
 * returns the reply text. The body is built by Configs.getQuery; the same query is also printed to
 * standard output with the URL. Connection failures propagate as IOException, and the connection
 * is closed in every case.
 */
package com.jallavex.hifitravels.util;

import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.io.WebServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A form POST of the params to a file under BASE_URL; returns the reply body, each line ended by
 * '\r' as the tasks read it. Unlike JSONParser, a failed request throws rather than giving back an
 * earlier reply.
 */
public class PostRequest {

    public static String send(String file, List<Pair<String, String>> params) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(WebServices.BASE_URL + file);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            System.out.println(url + "?" + Configs.getQuery(params));
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The pairs go in the body, not the URL, because the method is POST with output
            // enabled.
            wr.writeBytes(Configs.getQuery(params));
            wr.flush();
            wr.close();

            BufferedInputStream in;
            // A status of 400 or more reads the error stream, so a server error body is returned
            // as an ordinary string rather than thrown.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                in = new BufferedInputStream(connection.getErrorStream());
            } else {
                in = new BufferedInputStream(connection.getInputStream());
            }
            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // readLine strips line ends, and each line gets '\r' back, including the last; a
                // reply "ok\nid=3" becomes "ok\rid=3\r".
                response.append('\r');
            }
            rd.close();
            return response.toString();
        } finally {
            // Also runs when writing or reading throws, so the connection is released on failure
            // too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
