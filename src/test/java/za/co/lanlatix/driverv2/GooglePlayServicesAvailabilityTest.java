/*
 * Checks isGooglePlayServicesAvailable on the Robolectric device, where Play Services is missing.
 * The call still succeeds, and the verdict comes back in data.available and data.error.
 */
package za.co.lanlatix.driverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric's device has no Play Services app, so Google's own check answers that it is missing. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesAvailabilityTest {
    private static final String PLUGIN = "GooglePlayServicesAvailability";
    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    @Test
    public void answersThroughGoogleApiAvailability() throws Exception {
        JSONObject reply = page.call(PLUGIN, "isGooglePlayServicesAvailable", "{\"version\":1}");

        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertFalse(reply.getJSONObject("data").getBoolean("available"));
        // For a plain missing-app verdict the error field is an empty string, not absent.
        assertEquals("", reply.getJSONObject("data").getString("error"));
    }

    @Test
    public void versionZeroIsInsufficientAndNoVersionIsRejected() throws Exception {
        // Version 0 gets its own error text, unlike version 1 above.
        JSONObject zero = page.call(PLUGIN, "isGooglePlayServicesAvailable", "{\"version\":0}");
        assertFalse(zero.getJSONObject("data").getBoolean("available"));
        assertEquals("Google Play Services version is insufficient", zero.getJSONObject("data").getString("error"));

        // Without a version option the call itself fails, instead of answering with available
        // false.
        assertFalse(page.call(PLUGIN, "isGooglePlayServicesAvailable", "{}").getBoolean("success"));
    }
}
