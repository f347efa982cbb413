/*
 * Boots MainActivity under Robolectric and speaks Capacitor's bridge protocol. send posts a JSON
 * message to the WebView's androidBridge interface. answer polls the WebView's last evaluated
 * script for the matching fromNative reply. started polls for the activity a plugin launched for a
 * result. Plugin work may finish on other threads, so both polls loop with a 10-second deadline,
 * sleeping 5 ms between tries and failing with an AssertionError when time runs out.
 */
package za.co.lanlatix.driverv2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app and calls it the way its web layer does: a message to Capacitor's androidBridge,
 * answered by window.Capacitor.fromNative(...) in the WebView.
 */
final class Page {
    /**
     * Prefix of every reply script; the JSON between it and the closing parenthesis is the reply
     * object.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    final MainActivity activity;
    /**
     * Counter for callbackIds, kept per Page, so the first call on a fresh Page gets "1".
     */
    private int lastCallbackId;

    private Page(MainActivity activity) {
        this.activity = activity;
    }

    static Page start() {
        // The device's WebView package, which Capacitor's bridge checks at start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before the activity is built, because the bridge reads the WebView package during
        // setup.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Posts the call as the page does and returns its callbackId. */
    String send(String pluginId, String methodName, String options) throws Exception {
        // Pre-increment, so ids start at 1; they only need to be distinct within this Page for
        // answer to tell replies apart.
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options));
        // The bridge registers its MessageHandler as the "androidBridge" interface on the WebView,
        // and the shadow hands back that same object.
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        androidBridge.postMessage(message.toString());
        return callbackId;
    }

    /** The reply that Capacitor sends back into the WebView for that call. */
    JSONObject answer(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Idling runs tasks posted to the main thread, including the bridge's evaluation of
            // the reply script.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            // Scripts that are not replies, or replies to another id, are skipped, and polling
            // continues.
            if (js != null && js.startsWith(REPLY)) {
                // Strips the prefix and the trailing ")":
                // window.Capacitor.fromNative({"callbackId":"3",...}) yields
                // {"callbackId":"3",...}.
                JSONObject reply = new JSONObject(js.substring(REPLY.length(), js.length() - 1));
                if (callbackId.equals(reply.getString("callbackId"))) {
                    return reply;
                }
            }
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    /** The intent that a launch hands to the payment app, once the plugin's thread has started it. */
    Intent started() throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Each hit is taken off the shadow's queue, so successive calls return successive
            // launches.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                return started.intent;
            }
        }
        throw new AssertionError("nothing started");
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        // Send, then wait for the reply; use send and answer separately when a result must be fed
        // in between.
        return answer(send(pluginId, methodName, options));
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }
}
