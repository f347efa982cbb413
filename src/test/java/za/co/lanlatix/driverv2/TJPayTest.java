/*
 * Exercises the TJPay launches through Page. launchTJPay turns tjPayParams into a cardReq bundle
 * and an optional terminalDetails bundle, and the activity result it gets back decides the reply.
 * The pay helper launches one payment and feeds it a chosen result. crossed passes a result Intent
 * through a Parcel, so the CardRsp arrives rebuilt from bytes, as from another process, and not as
 * the same object.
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
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.tortavio.refpos.model.CardRsp;
import za.co.tortavio.refpos.model.PreformattedReceipt;

/** launchTJPay, initTJPayService and how the TJPay app's answer settles the call. */
@RunWith(RobolectricTestRunner.class)
public class TJPayTest {
    private static final String PLUGIN = "CapacitorPayments";
    /**
     * Minimal options: amount alone is enough to launch.
     */
    private static final String PAY = "{\"tjPayParams\":{\"amount\":1500}}";
    private Page page;

    @Before
    public void start() {
        page = Page.start();
    }

    @Test
    public void launchTJPayBuildsTheCardRequest() throws Exception {
        page.send(PLUGIN, "launchTJPay", "{\"tjPayParams\":{\"amount\":1500,\"chain\":\"c\",\"store\":\"s\",\"pos\":\"p\"}}");
        Intent intent = page.started();

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("za.co.tortavio.tjpay.android/.MainActivity", intent.getComponent().flattenToShortString());
        Bundle cardReq = intent.getBundleExtra("cardReq");
        assertEquals(1500L, cardReq.getLong("amount"));
        // tran is fixed to PURCHASE and a non-empty reference is filled in, though neither is in
        // the options.
        assertEquals("PURCHASE", cardReq.getString("tran"));
        assertFalse(cardReq.getString("reference").isEmpty());
        assertTrue(cardReq.getBoolean("receiptRequired"));
        // chain, store and pos map to chainId, merchantId and posId.
        Bundle terminal = intent.getBundleExtra("terminalDetails");
        assertEquals("c", terminal.getString("chainId"));
        assertEquals("s", terminal.getString("merchantId"));
        assertEquals("p", terminal.getString("posId"));

        page.send(PLUGIN, "launchTJPay", PAY);
        // Without chain, store or pos, no terminalDetails bundle is attached.
        assertNull(page.started().getBundleExtra("terminalDetails"));

        // An empty tjPayParams, with no amount, is refused.
        assertFalse(page.call(PLUGIN, "launchTJPay", "{\"tjPayParams\":{}}").getBoolean("success"));
    }

    @Test
    public void anApprovedCardRspThatCrossedAParcelResolvesWithItsFields() throws Exception {
        CardRsp cardRsp = new CardRsp();
        cardRsp.responseCode = "00";
        cardRsp.amount = "1500";
        cardRsp.authID = "A1";
        cardRsp.preformattedReceipt = new PreformattedReceipt();
        cardRsp.preformattedReceipt.merchantReceipt = "merchant copy";

        // The reply turns the CardRsp into JSON, nested receipt object included.
        JSONObject reply = pay(Activity.RESULT_OK, crossed(new Intent().putExtra("CardRsp", cardRsp)));

        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONObject json = reply.getJSONObject("data").getJSONObject("CardRsp");
        assertEquals("A1", json.getString("authID"));
        assertEquals("1500", json.getString("amount"));
        assertEquals("merchant copy", json.getJSONObject("preformattedReceipt").getString("merchantReceipt"));
        // data carries its own success flag besides the reply's top-level one.
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
    }

    @Test
    public void aDeclineOrAnErrorRejectsAndAPlainBundleIsReadKeyByKey() throws Exception {
        CardRsp declined = new CardRsp();
        declined.responseCode = "05";
        declined.responseText = "Do not honour";
        // Response code "05" is not approval, so the call is rejected with a message joining the
        // code and responseText.
        JSONObject reply = pay(Activity.RESULT_OK, crossed(new Intent().putExtra("CardRsp", declined)));
        assertEquals("Payment failed with code: 05 - Do not honour", reply.getJSONObject("error").getString("message"));
        // The rejection still carries the data, with its success flag false.
        assertFalse(reply.getJSONObject("error").getJSONObject("data").getBoolean("success"));

        // A Bundle under "CardRsp" instead of a CardRsp object is read key by key; the long amount
        // 1500 comes back as the string "1500".
        Bundle plain = new Bundle();
        plain.putString("responseCode", "00");
        plain.putLong("amount", 1500);
        reply = pay(Activity.RESULT_OK, new Intent().putExtra("CardRsp", plain));
        assertTrue(reply.getBoolean("success"));
        assertEquals("1500", reply.getJSONObject("data").getJSONObject("CardRsp").getString("amount"));

        // With no CardRsp, an "error" extra becomes the failure message.
        reply = pay(Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
        assertEquals("Payment failed: offline", reply.getJSONObject("error").getString("message"));

        // With no extras at all, the failure message says so.
        reply = pay(Activity.RESULT_OK, new Intent());
        assertEquals("Payment failed: No extra data received", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void initTJPayServiceStartsTheInitAction() throws Exception {
        // The call succeeds as soon as the launch is made; no result is fed back.
        assertTrue(page.call(PLUGIN, "initTJPayService", "{}").getBoolean("success"));

        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("za.co.tortavio.tjpay.android.INIT_SERVICE", intent.getAction());
        assertEquals("za.co.tortavio.tjpay.android/.MainActivity", intent.getComponent().flattenToShortString());
    }

    /** Launches a payment and hands back the TJPay app's answer. */
    private JSONObject pay(int resultCode, Intent data) throws Exception {
        // Each pay starts one launch and feeds the result to the intent it started, so several pay
        // calls in one test settle in turn under distinct callbackIds.
        String id = page.send(PLUGIN, "launchTJPay", PAY);
        shadowOf(page.activity).receiveResult(page.started(), resultCode, data);
        return page.answer(id);
    }

    /** The intent as the other app's process sends it: written to a Parcel and read back. */
    private static Intent crossed(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            // Writing and reading back yields a new object built by the CREATOR, so the plugin
            // sees a parcelled CardRsp, not the test's instance.
            intent.writeToParcel(parcel, 0);
            // Rewind so reading starts at the first written byte.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // The parcel goes back to the pool even if reading throws.
            parcel.recycle();
        }
    }
}
