/*
 * Drives the payment-launch plugin methods through Page just as the web layer would, then checks
 * the Intent each launch hands to the payment app and the reply that reaches the WebView. Each
 * test gets a fresh activity from start(). Launches happen off the test thread, so each test reads
 * them through page.started() and page.answer(), which poll until the plugin's work lands. Tests
 * that must feed an activity result use send, then receiveResult, then answer; tests that expect
 * an immediate refusal use call.
 */
package za.co.lanlatix.driverv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launches that hand a payment to PocketPOS or Thumbzup, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class CapacitorPaymentsTest {
    private static final String PLUGIN = "CapacitorPayments";
    /**
     * Component fields spliced into every options object; the component check below shows appURL
     * becomes the package and appClass the class, so "com.pay" and "com.pay.Pay" flatten to
     * "com.pay/.Pay".
     */
    private static final String APP = "\"appURL\":\"com.pay\",\"appClass\":\"com.pay.Pay\"";
    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    @Test
    public void launchPocketPOSHandsOnItsExtrasAndTheAppsAnswer() throws Exception {
        // The extras nest one level: "a" is a plain value, while "b" carries its own extras list,
        // which the launch turns into a Bundle under key "b" instead of a string.
        String id = page.send(PLUGIN, "launchPocketPOS", "{" + APP + ",\"pocketposParams\":{\"reference\":\"R1\",\"amount\":\"10\","
                + "\"extras\":[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"extras\":[{\"key\":\"c\",\"value\":\"2\"}]}]}}");
        Intent intent = page.started();

        assertEquals("com.pay/.Pay", intent.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals("R1", intent.getStringExtra("reference"));
        assertEquals("10", intent.getStringExtra("amount"));
        assertEquals("1", intent.getStringExtra("a"));
        assertEquals("2", intent.getBundleExtra("b").getString("c"));

        // The result is fed for the very intent that was started, which is how it reaches the
        // saved call; the result Intent's extras come back under data.result in the reply.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("status", "SUCCESS"));
        JSONObject reply = page.answer(id);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("SUCCESS", reply.getJSONObject("data").getJSONObject("result").getString("status"));
    }

    @Test
    public void extrasTwoLevelsDownAreRefusedAndNothingStarts() throws Exception {
        // Here "b" holds "c", which in turn holds "d", one level deeper than the first test uses.
        JSONObject reply = page.call(PLUGIN, "launchPocketPOS", "{" + APP + ",\"pocketposParams\":{\"reference\":\"R1\",\"amount\":\"10\","
                + "\"extras\":[{\"key\":\"b\",\"extras\":[{\"key\":\"c\",\"extras\":[{\"key\":\"d\",\"value\":\"1\"}]}]}]}}");

        assertFalse(reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("error").getString("message").contains("2 levels down which is not permitted"));
        // The refusal comes before any launch, so no activity was started at all.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void launchThumbzupCopiesItsFieldsAndNeedsTheTransactionAmount() throws Exception {
        // One field set used twice below, once with transactionAmount and once without, to show
        // that this field alone decides whether the launch is accepted.
        String params = "\"launchType\":\"SALE\",\"applicationKey\":\"k\",\"authenticationKey\":\"auth\",\"merchantID\":\"m\","
                + "\"merchantUsername\":\"u\",\"customerName\":\"Ann\",\"transactionDescription\":\"Fare\","
                + "\"transactionReferenceNo\":\"T9\",\"cellNumberToSMSReceipt\":\"082\",\"emailAddressToSendReceipt\":\"a@b.c\","
                + "\"isReceiptRequired\":true,\"alwaysShowTransactionStatusScreen\":false,\"amount\":2500,\"gratuity\":300,"
                + "\"extras\":[{\"key\":\"a\",\"value\":\"1\"}]";
        page.send(PLUGIN, "launchThumbzup", "{" + APP + ",\"thumbzupParams\":{\"transactionAmount\":2800," + params + "}}");
        Intent intent = page.started();

        Bundle bundle = intent.getBundleExtra("thumbzupBundle");
        assertEquals("SALE", bundle.getString("launchType"));
        assertEquals("auth", bundle.getString("authenticationKey"));
        assertEquals("Ann", bundle.getString("customerName"));
        assertEquals("Fare", bundle.getString("transactionDescription"));
        assertEquals("a@b.c", bundle.getString("emailAddressToSendReceipt"));
        // transactionAmount travels as a long inside the bundle, so 2800 in the JSON is read back
        // with getLong.
        assertEquals(2800L, bundle.getLong("transactionAmount"));
        assertTrue(bundle.getBoolean("isReceiptRequired"));
        // The default of true means this passes only if the key was written as false, not left
        // out.
        assertFalse(bundle.getBoolean("alwaysShowTransactionStatusScreen", true));
        // Some fields land in two places: transactionDescription sits in the bundle and also as a
        // top-level extra, while amount, gratuity and the extras list are read as top-level
        // extras.
        assertEquals("Fare", intent.getStringExtra("transactionDescription"));
        assertEquals(2500L, intent.getLongExtra("amount", 0));
        assertEquals(300L, intent.getLongExtra("gratuity", 0));
        assertEquals("1", intent.getStringExtra("a"));

        // The same fields without transactionAmount are refused; call waits for that reply instead
        // of an Intent.
        JSONObject reply = page.call(PLUGIN, "launchThumbzup", "{" + APP + ",\"thumbzupParams\":{" + params + "}}");
        assertFalse(reply.getBoolean("success"));
    }

    @Test
    public void thumbzupNoAuthAndAuthEachCarryTheirOwnFields() throws Exception {
        String common = "\"launchType\":\"L\",\"applicationKey\":\"k\",\"merchantID\":\"m\"";
        // Both auth variants read thumbzupAuthParams but copy different keys into the bundle.
        page.send(PLUGIN, "launchThumbzupNoAuth", "{" + APP + ",\"thumbzupAuthParams\":{" + common + ",\"secretKey\":\"s\",\"accessKey\":\"a\"}}");
        Bundle noAuth = page.started().getBundleExtra("thumbzupBundle");
        assertEquals("m", noAuth.getString("merchantID"));
        assertEquals("s", noAuth.getString("secretKey"));
        assertEquals("a", noAuth.getString("accessKey"));

        page.send(PLUGIN, "launchThumbzupAuth", "{" + APP + ",\"thumbzupAuthParams\":{" + common + ",\"merchantUsername\":\"u\"}}");
        Bundle auth = page.started().getBundleExtra("thumbzupBundle");
        assertEquals("L", auth.getString("launchType"));
        assertEquals("u", auth.getString("merchantUsername"));
        // The bundle holds no secretKey, so nothing from the previous NoAuth launch carries over
        // into this one.
        assertFalse(auth.containsKey("secretKey"));
    }

    @Test
    public void aCancelRejectsTheSavedCall() throws Exception {
        String id = page.send(PLUGIN, "launchPocketPOS", "{" + APP + ",\"pocketposParams\":{\"reference\":\"R1\",\"amount\":\"10\"}}");
        // A cancelled result with no data Intent still settles the saved call, which is rejected
        // with a fixed message.
        shadowOf(page.activity).receiveResult(page.started(), Activity.RESULT_CANCELED, null);

        JSONObject reply = page.answer(id);
        assertFalse(reply.getBoolean("success"));
        assertEquals("Payment was cancelled by user", reply.getJSONObject("error").getString("message"));
    }
}
