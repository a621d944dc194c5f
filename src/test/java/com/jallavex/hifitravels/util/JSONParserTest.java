/*
 * Checks JSONParser.makeHttpRequest: a POST to the data URL gives a reply, and a POST to a path
 * the server does not serve gives null and not the reply of the earlier call. Standard output is
 * captured during both calls, and neither it nor the Robolectric log may contain the posted
 * password value.
 */
package com.jallavex.hifitravels.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.TestSupport;
import com.jallavex.hifitravels.io.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void aFailedRequestGivesNoReplyAndNoParameterIsLogged() {
        TestSupport.server();
        List<Pair<String, String>> params = Collections.singletonList(new Pair<>("password", "secret9"));
        // Standard output is swapped for a buffer so that anything printed during the requests can
        // be searched.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertNotNull(new JSONParser().makeHttpRequest(WebServices.getDataUrl, "POST", params));
            // no reply at all: not the earlier one
            assertNull(new JSONParser().makeHttpRequest(Configs.HOST + "/api/none.php", "POST", params));
        } finally {
            // Restored in finally, so a failing assert still leaves System.out as it was for later
            // tests.
            System.setOut(stdout);
        }
        assertFalse(printed.toString().contains("secret9"));
        // ShadowLog keeps every android.util.Log call made in the test, so the check covers log
        // output as well.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("secret9"));
        }
    }
}
