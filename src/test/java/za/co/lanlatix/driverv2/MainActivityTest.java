/*
 * Starts the real MainActivity through Page, checks that both plugins are registered on the
 * Capacitor bridge, and round-trips an echo call to show that the message path from the WebView to
 * a plugin and back works end to end.
 */
package za.co.lanlatix.driverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndAnswersEcho() throws Exception {
        Page page = Page.start();
        assertNotNull(page.activity.getBridge().getPlugin("CapacitorPayments"));
        assertNotNull(page.activity.getBridge().getPlugin("GooglePlayServicesAvailability"));

        JSONObject reply = page.call("CapacitorPayments", "echo", "{\"value\":\"hi\"}");

        // Printed for whoever reads the test output; nothing depends on it.
        System.out.println("echo answered: " + reply);
        assertTrue(reply.getBoolean("success"));
        assertEquals("hi", reply.getJSONObject("data").getString("value"));
        // Besides replying, echo logs its value under the "Echo" tag, which Robolectric's
        // ShadowLog captures.
        assertTrue(ShadowLog.getLogsForTag("Echo").stream().anyMatch(log -> "hi".equals(log.msg)));
    }
}
