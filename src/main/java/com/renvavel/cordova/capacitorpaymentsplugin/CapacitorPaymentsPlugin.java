/*
 * Connects a Capacitor web layer to external Android payment apps. Each launch method reads its
 * parameter object from the PluginCall and builds an explicit Intent for the package and class the
 * caller names, or for the defaults in launchTJPay. It then stores the call in savedCall and
 * starts the Intent through the launcher registered in load. When the payment activity returns,
 * handleActivityResult turns the result extras into a JSObject, resolves or rejects the stored
 * call, and clears it. Only one call is held at a time, so load must run before any launch, and a
 * launch made while another is pending replaces the stored call.
 */
package com.renvavel.cordova.capacitorpaymentsplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.tortavio.refpos.model.CardRsp;

/**
 * The name given here is the one the web side uses to find this plugin through the Capacitor
 * bridge.
 */
@CapacitorPlugin(name = "CapacitorPayments")
public class CapacitorPaymentsPlugin extends Plugin {

    /**
     * One log tag for every Log call in this class.
     */
    public static final String TAG = "CapacitorPayments";
    public static final int INTENT_LAUNCH_REQUEST_CODE = 677;
    /**
     * Default target package and activity for launchTJPay and initTJPayService when the call omits
     * appURL or appClass.
     */
    private static final String TJPAY_PACKAGE = "za.co.tortavio.tjpay.android";
    private static final String TJPAY_MAIN_ACTIVITY = "za.co.tortavio.tjpay.android.MainActivity";
    /**
     * Used only by echo in this class.
     */
    private CapacitorPayments implementation = new CapacitorPayments();
    /**
     * The single call waiting for a payment result. Each launch method sets it just before
     * launching, and handleActivityResult sets it back to null after resolving or rejecting it.
     */
    private PluginCall savedCall;
    /**
     * Registered once in load. It stays null when the host activity is not a ComponentActivity;
     * every launch call then throws inside its try block and is rejected.
     */
    private ActivityResultLauncher<Intent> paymentActivityResultLauncher;

    @Override
    public void load() {
        super.load();
        // AndroidX requires registerForActivityResult to run before the activity is started, so
        // registration happens here and not in each launch method. Every result from this launcher
        // goes to handleActivityResult.
        if(getActivity() instanceof ComponentActivity) {
            this.paymentActivityResultLauncher = getActivity().registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::handleActivityResult
            );
        } else {
            Log.e(TAG, "Activity is not a ComponentActivity");
        }
    }

    @PluginMethod
    public void echo(PluginCall call) {
        // A missing "value" key gives null here, and that null is passed to echo as is.
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void launchPocketPOS(PluginCall call) {
        try {
            // A missing parameter object makes the reads below fail, and the catch turns that
            // failure into a rejection.
            JSObject pocketPOSParams = call.getObject("pocketposParams");
            String appURL = call.getString("appURL");
            String appClass = call.getString("appClass");

            Intent pocketPOSIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pocketPOSIntent.setClassName(appURL, appClass);
            // Both reference and amount are sent as String extras. The amount is not converted to
            // a number here.
            String reference = pocketPOSParams.getString("reference");
            String amount = pocketPOSParams.getString("amount");
            pocketPOSIntent.putExtra("reference", reference);
            pocketPOSIntent.putExtra("amount", amount);

            // The extras tree is first flattened into a map and then copied onto the Intent.
            // Example: [{"key":"mode","value":"fast"}] adds the extra mode="fast", and a nested
            // extras array becomes a Bundle extra.
            if(pocketPOSParams.has("extras")) {
                JSONArray extras = pocketPOSParams.getJSONArray("extras");
                HashMap<String, Object> keyValueMap = new HashMap<String, Object>();
                populateExtrasIntoMap(pocketPOSParams, extras, keyValueMap);
                populateIntentData(pocketPOSIntent, null, keyValueMap);
            }

            // The call is stored before launch so the result handler can find it. Any call already
            // stored is replaced.
            this.savedCall = call;

            paymentActivityResultLauncher.launch(pocketPOSIntent);

        } catch (Exception e) {
            // Any failure while reading parameters or launching rejects with the exception's
            // toString, so the message starts with the exception class name.
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void launchThumbzup(PluginCall call) {
        try {
            JSObject thumbzupParams = call.getObject("thumbzupParams");
            String appURL = call.getString("appURL");
            String appClass = call.getString("appClass");

            Intent thumbzupIntent = new Intent(Intent.ACTION_GET_CONTENT);
            thumbzupIntent.setClassName(appURL, appClass);

            // These fields travel nested inside one Bundle extra named thumbzupBundle, not as
            // top-level extras.
            Bundle bundle = new Bundle();

            bundle.putString("launchType", thumbzupParams.getString("launchType"));
            bundle.putString("applicationKey", thumbzupParams.getString("applicationKey"));
            bundle.putString("authenticationKey", thumbzupParams.getString("authenticationKey"));
            bundle.putString("merchantID", thumbzupParams.getString("merchantID"));
            bundle.putString("merchantUsername", thumbzupParams.getString("merchantUsername"));
            bundle.putString("customerName", thumbzupParams.getString("customerName"));
            // transactionAmount and the two boolean fields are read with the JSONObject getters,
            // which throw when a key is missing or cannot be converted. These fields are therefore
            // required, and the catch rejects the call when one is missing.
            bundle.putLong("transactionAmount", thumbzupParams.getLong("transactionAmount"));
            bundle.putString("transactionDescription", thumbzupParams.getString("transactionDescription"));
            bundle.putString("transactionReferenceNo", thumbzupParams.getString("transactionReferenceNo"));
            bundle.putString("cellNumberToSMSReceipt", thumbzupParams.getString("cellNumberToSMSReceipt"));
            bundle.putString("emailAddressToSendReceipt", thumbzupParams.getString("emailAddressToSendReceipt"));
            bundle.putBoolean("isReceiptRequired", thumbzupParams.getBoolean("isReceiptRequired"));
            bundle.putBoolean("alwaysShowTransactionStatusScreen", thumbzupParams.getBoolean("alwaysShowTransactionStatusScreen"));
            thumbzupIntent.putExtra("thumbzupBundle", bundle);

            // Description, amount and gratuity are also set as top-level extras. Amount is read
            // from "amount", which is separate from transactionAmount, so the caller must supply
            // both. Gratuity is required as well, because getLong throws when it is absent.
            String transactionDescription = thumbzupParams.getString("transactionDescription");
            Long amount = thumbzupParams.getLong("amount");
            Long gratuity = thumbzupParams.getLong("gratuity");
            thumbzupIntent.putExtra("transactionDescription", transactionDescription);
            thumbzupIntent.putExtra("amount", amount);
            thumbzupIntent.putExtra("gratuity", gratuity);

            if(thumbzupParams.has("extras")) {
                JSONArray extras = thumbzupParams.getJSONArray("extras");
                HashMap<String, Object> keyValueMap = new HashMap<String, Object>();
                populateExtrasIntoMap(thumbzupParams, extras, keyValueMap);
                populateIntentData(thumbzupIntent, null, keyValueMap);
            }

            this.savedCall = call;

            paymentActivityResultLauncher.launch(thumbzupIntent);

        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void launchThumbzupNoAuth(PluginCall call) {
        try {
            // Reads the same "thumbzupAuthParams" key as launchThumbzupAuth. The two differ only
            // in their bundle fields: this one sends secretKey and accessKey, the other sends
            // merchantUsername.
            JSObject thumbzupParams = call.getObject("thumbzupAuthParams");
            String appURL = call.getString("appURL");
            String appClass = call.getString("appClass");

            Intent thumbzupIntent = new Intent(Intent.ACTION_GET_CONTENT);
            thumbzupIntent.setClassName(appURL, appClass);

            Bundle bundle = new Bundle();

            bundle.putString("launchType", thumbzupParams.getString("launchType"));
            bundle.putString("applicationKey", thumbzupParams.getString("applicationKey"));
            bundle.putString("merchantID", thumbzupParams.getString("merchantID"));
            bundle.putString("secretKey", thumbzupParams.getString("secretKey"));
            bundle.putString("accessKey", thumbzupParams.getString("accessKey"));

            thumbzupIntent.putExtra("thumbzupBundle", bundle);

            if(thumbzupParams.has("extras")) {
                JSONArray extras = thumbzupParams.getJSONArray("extras");
                HashMap<String, Object> keyValueMap = new HashMap<String, Object>();
                populateExtrasIntoMap(thumbzupParams, extras, keyValueMap);
                populateIntentData(thumbzupIntent, null, keyValueMap);
            }

            this.savedCall = call;

            paymentActivityResultLauncher.launch(thumbzupIntent);

        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void launchThumbzupAuth(PluginCall call) {
        try {
            JSObject thumbzupParams = call.getObject("thumbzupAuthParams");
            String appURL = call.getString("appURL");
            String appClass = call.getString("appClass");

            Intent thumbzupIntent = new Intent(Intent.ACTION_GET_CONTENT);
            thumbzupIntent.setClassName(appURL, appClass);

            Bundle bundle = new Bundle();

            bundle.putString("launchType", thumbzupParams.getString("launchType"));
            bundle.putString("applicationKey", thumbzupParams.getString("applicationKey"));
            bundle.putString("merchantID", thumbzupParams.getString("merchantID"));
            bundle.putString("merchantUsername", thumbzupParams.getString("merchantUsername"));

            thumbzupIntent.putExtra("thumbzupBundle", bundle);

            if(thumbzupParams.has("extras")) {
                JSONArray extras = thumbzupParams.getJSONArray("extras");
                HashMap<String, Object> keyValueMap = new HashMap<String, Object>();
                populateExtrasIntoMap(thumbzupParams, extras, keyValueMap);
                populateIntentData(thumbzupIntent, null, keyValueMap);
            }

            this.savedCall = call;

            paymentActivityResultLauncher.launch(thumbzupIntent);

        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void launchTJPay(PluginCall call) {
        try {
            JSObject tjPayParams = call.getObject("tjPayParams");
            // Unlike the other launch methods, this one falls back to default values for appURL
            // and appClass, so a call can omit both.
            String appURL = call.getString("appURL", TJPAY_PACKAGE);
            String appClass = call.getString("appClass", TJPAY_MAIN_ACTIVITY);

            Log.d(TAG, "Starting payment process");

            // Get required parameters
            Bundle cardReqBundle = new Bundle();
            Bundle terminalDetailsBundle = new Bundle();
            // amount is required because getLong throws when it is absent. The catch then rejects
            // with "Failed to launch TJPay: " followed by the exception message.
            long amount = tjPayParams.getLong("amount");
            // The reference is a new random UUID on every launch and is not taken from the caller.
            String transactionRef = UUID.randomUUID().toString();
            
            // Set up card request bundle
            cardReqBundle.putLong("amount", amount);
            // The transaction type is always a purchase; no parameter changes it.
            cardReqBundle.putString("tran", "PURCHASE");
            cardReqBundle.putString("reference", transactionRef);
            
            // Optional terminal details for virtual payments
            String chain = tjPayParams.getString("chain");
            String store = tjPayParams.getString("store");
            String pos = tjPayParams.getString("pos");
            
            // All three values must be non-null and non-empty, or no terminal details are sent at
            // all. Example: chain "12", store "34" and pos "" leave the bundle empty, and the
            // isEmpty check below then keeps it off the Intent.
            if (chain != null && !chain.isEmpty() && 
                store != null && !store.isEmpty() && 
                pos != null && !pos.isEmpty()) {
                
                Log.d(TAG, "Using virtual terminal details: chain=" + chain + ", store=" + store + ", pos=" + pos);
                // The keys are renamed on the way out: store is sent as merchantId and pos as
                // posId.
                terminalDetailsBundle.putString("chainId", chain);
                terminalDetailsBundle.putString("merchantId", store);
                terminalDetailsBundle.putString("posId", pos);
            } else {
                Log.d(TAG, "Terminal details not provided or incomplete, falling back to QR code");
            }
            
            // Additional optional parameters
            cardReqBundle.putBoolean("receiptRequired", true);
            
            Log.d(TAG, "Created card request bundle with amount: " + amount + ", reference: " + transactionRef);

            // This uses ACTION_SEND with category DEFAULT and type text/plain, unlike the
            // ACTION_GET_CONTENT used by the other launch methods. setClassName still makes the
            // Intent explicit.
            Intent tjPayIntent = new Intent(Intent.ACTION_SEND);
            tjPayIntent.setClassName(appURL, appClass);
            tjPayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            tjPayIntent.setType("text/plain");
            tjPayIntent.putExtra("cardReq", cardReqBundle);
            if (!terminalDetailsBundle.isEmpty()) {
                tjPayIntent.putExtra("terminalDetails", terminalDetailsBundle);
            }
            // These flags change how the target activity is placed in its task when an instance of
            // it already exists, instead of always stacking a new one.
            tjPayIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            tjPayIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            tjPayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // These debug logs run before launch, so they show the Intent even when the launch
            // then fails.
            Log.d(TAG, "Final intent configuration:");
            Log.d(TAG, "Action: " + tjPayIntent.getAction());
            Log.d(TAG, "Component: " + tjPayIntent.getComponent());
            Log.d(TAG, "Flags: " + tjPayIntent.getFlags());
            Log.d(TAG, "Type: " + tjPayIntent.getType());
            Log.d(TAG, "Extras: " + tjPayIntent.getExtras());

            // Save the call for later
            this.savedCall = call;

            Log.d(TAG, "Launching TJPay payment activity...");
            paymentActivityResultLauncher.launch(tjPayIntent);
            // This logs as soon as launch returns. The payment result arrives later, in
            // handleActivityResult.
            Log.d(TAG, "TJPay payment activity launched");

        } catch (Exception e) {
            Log.e(TAG, "Error launching TJPay", e);
            call.reject("Failed to launch TJPay: " + e.getMessage());
        }
    }

    @PluginMethod
    public void initTJPayService(PluginCall call) {
        try {
            String appURL = call.getString("appURL", TJPAY_PACKAGE);
            String appClass = call.getString("appClass", TJPAY_MAIN_ACTIVITY);

            Log.d(TAG, "Initializing TJPay service");

            // The action is the package name followed by ".INIT_SERVICE", so it changes whenever
            // appURL does.
            Intent initIntent = new Intent(appURL + ".INIT_SERVICE");
            initIntent.setClassName(appURL, appClass);

            // This uses startActivity, not the launcher, so no result comes back and savedCall is
            // untouched. The call resolves as soon as the start is requested, not when the target
            // app finishes initializing.
            getActivity().startActivity(initIntent);
            Log.d(TAG, "TJPay service initialized successfully");
            call.resolve();

        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize TJPay", e);
            call.reject("Failed to initialize TJPay: " + e.getMessage());
        }
    }

    /**
     * Settles savedCall from the result. RESULT_OK with extras goes through either the CardRsp
     * path or the raw-extras path. Cancelled and other codes reject with fixed messages. The
     * stored call is cleared afterwards, whichever branch ran.
     */
    private void handleActivityResult(ActivityResult result) {
        Log.d(TAG, "handleActivityResult called");
        Log.d(TAG, "Result code: " + result.getResultCode());
        
        // A result with no stored call is logged and dropped. This happens, for example, on a
        // second delivery after the call was already settled.
        if (savedCall == null) {
            Log.e(TAG, "No stored plugin call for activity result");
            return;
        }

        Log.d(TAG, "Result data: " + (result.getData() != null ? "available" : "null"));
        Log.d(TAG, "Result data extras: " + (result.getData() != null && result.getData().getExtras() != null ? "available" : "null"));

        JSObject resultObj = new JSObject();
        
        // A RESULT_OK with no data Intent falls to the final else and rejects as an unknown error,
        // because the cancelled check compares only the result code.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            Bundle extras = data.getExtras();
            
            if (extras != null) {
                try {
                    // Set the ClassLoader so parcelled CardRsp objects can be read
                    extras.setClassLoader(getContext().getClassLoader());
                    
                    // Reading keys or values unparcels the bundle, which is why the class loader
                    // is set first. Every extra is logged at debug level, values included.
                    for (String key : extras.keySet()) {
                        Log.d(TAG, String.format("Response Extra - Key: %s, Value: %s", key, extras.get(key)));
                    }

                    // "CardRsp" may arrive as a CardRsp object or as a plain Bundle. Any other
                    // type, or no such key, leaves cardRspJson null and selects the raw-extras
                    // path.
                    Object cardRspObject = extras.get("CardRsp");
                    JSObject cardRspJson = null;
                    
                    if (cardRspObject instanceof CardRsp) {
                        CardRsp cardRsp = (CardRsp) cardRspObject;
                        Log.d(TAG, "CardRsp Parcelable found");
                        cardRspJson = buildCardRspJson(cardRsp);
                    } else if (cardRspObject instanceof Bundle) {
                        // Alternative approach: treat CardRsp as a regular Bundle and build JSON manually
                        Bundle cardRspBundle = (Bundle) cardRspObject;
                        Log.d(TAG, "CardRsp Bundle found (raw data approach)");
                        
                        cardRspJson = new JSObject();
                        // In this path every non-Bundle value is stored as a string, for example
                        // an amount of 1500 becomes "1500". The buildCardRspJson path copies
                        // fields directly instead.
                        buildJSONObjectFromBundle(cardRspJson, cardRspBundle);
                        
                        Log.d(TAG, "CardRsp from Bundle: " + cardRspJson.toString());
                    }
                    
                    if (cardRspJson != null) {
                        // Add CardRsp to result as JSON
                        resultObj.put("CardRsp", cardRspJson);

                        // Only responseCode "00" counts as success; a missing code becomes "" and
                        // fails. Example: code "05" with responseText "Declined" rejects with
                        // "Payment failed with code: 05 - Declined". The rejection carries
                        // resultObj, which has success=false and the full CardRsp.
                        String status = cardRspJson.has("responseCode") ? cardRspJson.getString("responseCode") : "";
                        boolean isSuccess = "00".equals(status);

                        resultObj.put("success", isSuccess);

                        if (isSuccess) {
                            savedCall.resolve(resultObj);
                        } else {
                            String msg = "Payment failed with code: " + status;
                            if (cardRspJson.has("responseText")) {
                                msg += " - " + cardRspJson.getString("responseText");
                            }
                            Log.e(TAG, msg);
                            savedCall.reject(msg, resultObj);
                        }
                    } else {
                        // Fall back to the raw extras if no CardRsp was found
                        JSObject extrasObj = new JSObject();
                        // In this path every extra is copied, not just "CardRsp", and the Intent's
                        // data string is added under "data".
                        buildJSONObjectFromBundle(extrasObj, extras);
                        resultObj.put("result", extrasObj);
                        resultObj.put("data", data.getDataString());

                        // An "error" extra takes priority over "status", and only status "SUCCESS"
                        // resolves. Example: status "DECLINED" rejects with "Payment failed with
                        // status: DECLINED". With neither key present, the call resolves with
                        // whatever extras came back.
                        if (extras.containsKey("error")) {
                            String error = extras.getString("error");
                            Log.e(TAG, "Payment error: " + error);
                            savedCall.reject("Payment failed: " + error, resultObj);
                        } else if (extras.containsKey("status")) {
                            String status = extras.getString("status");
                            if ("SUCCESS".equals(status)) {
                                savedCall.resolve(resultObj);
                            } else {
                                Log.e(TAG, "Payment failed with status: " + status);
                                savedCall.reject("Payment failed with status: " + status, resultObj);
                            }
                        } else {
                            savedCall.resolve(resultObj);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in either path, including a failed unparcel, rejects without
                    // result data.
                    Log.e(TAG, "Error processing result", e);
                    savedCall.reject("Error processing payment result: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "Result extras bundle is null");
                savedCall.reject("Payment failed: No extra data received");
            }
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            Log.e(TAG, "Payment cancelled by user");
            savedCall.reject("Payment was cancelled by user");
        } else {
            Log.e(TAG, "Payment failed with result code: " + result.getResultCode());
            savedCall.reject("Payment failed with unknown error");
        }
        
        // Clear the saved call
        savedCall = null;
    }

    /**
     * Copies the listed CardRsp fields one by one. If any put throws, the error is logged and the
     * fields already copied are returned, so the caller gets a partial object instead of an
     * exception.
     */
    private JSObject buildCardRspJson(CardRsp cardRsp) {
        JSObject json = new JSObject();
        try {
            json.put("responseCode", cardRsp.responseCode);
            json.put("amount", cardRsp.amount);
            json.put("reference", cardRsp.reference);
            json.put("pos", cardRsp.pos);
            json.put("store", cardRsp.store);
            json.put("responseText", cardRsp.responseText);
            json.put("authID", cardRsp.authID);
            json.put("merchantId", cardRsp.merchantId);
            json.put("tran", cardRsp.tran);
            json.put("rrn", cardRsp.rrn);
            json.put("seq", cardRsp.seq);
            json.put("message", cardRsp.message);
            json.put("referral", cardRsp.referral);
            json.put("card", cardRsp.card);
            json.put("cardName", cardRsp.cardName);
            json.put("cardEntry", cardRsp.cardEntry);
            json.put("accType", cardRsp.accType);
            json.put("tip", cardRsp.tip);
            json.put("cash", cardRsp.cash);
            json.put("approved", cardRsp.approved);
            json.put("accountBalance", cardRsp.accountBalance);
            json.put("creditAvailable", cardRsp.creditAvailable);
            json.put("transactionFee", cardRsp.transactionFee);
            json.put("vat", cardRsp.vat);
            
            // Add preformatted receipt if available
            if (cardRsp.preformattedReceipt != null) {
                // The receipt is nested as its own object only when present; otherwise the
                // preformattedReceipt key is left out.
                JSObject receiptJson = new JSObject();
                receiptJson.put("merchantReceipt", cardRsp.preformattedReceipt.merchantReceipt);
                receiptJson.put("cardholderReceipt", cardRsp.preformattedReceipt.cardholderReceipt);
                json.put("preformattedReceipt", receiptJson);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error building CardRsp JSON", e);
        }
        return json;
    }

    @ActivityCallback
    public void onActivityResult(PluginCall call, ActivityResult result) {
        handleActivityResult(result);
    }

    /**
     * Walks the "extras" array into keyValueMap. Each object element (a JSONObject, as Capacitor
     * parses the array) is re-entered as a JSObject with its own
     * field names, and only the name "key" triggers a read; "value" and "extras" are read through
     * the same object rather than visited. For example
     * [{"key":"a","value":"1"},{"key":"b","extras":[{"key":"c","value":"2"}]}] yields {a="1",
     * b={c="2"}}.
     */
    private void populateExtrasIntoMap(JSObject params, JSONArray extras, HashMap<String, Object> keyValueMap) throws Exception {
        // A null or empty array adds nothing. This also covers names() on an empty object, which
        // returns null.
        if(extras != null && extras.length() > 0){
            for(int i = 0; i < extras.length(); i++){
                Object obj =  extras.get(i);

                if(obj instanceof JSONObject){
                    // Has nested extra items
                    JSObject nestedParams = JSObject.fromJSONObject((JSONObject) obj);
                    // Recursing over the element's own field names turns it into plain string
                    // items, so the String branch below sees "key", "value" and the other names. A
                    // later duplicate key overwrites an earlier one in the same map.
                    populateExtrasIntoMap(nestedParams, nestedParams.names(), keyValueMap);
                } else if(obj instanceof String){
                    // Names other than "key" are skipped. An element whose key has neither a value
                    // nor extras adds nothing.
                    if("key".equals(obj)) {
                        // Get extra details
                        String key = params.getString((String)obj);
                        // When an element has both value and extras, value wins and the nested
                        // extras are ignored.
                        if(params.has("value")) {
                            // Simple Key Value extra
                            keyValueMap.put(key, params.getString("value"));
                        } else if(params.has("extras")) {
                            // Nested Extras
                            HashMap<String, Object> nestedKeyValueMap = new HashMap<String, Object>();
                            // The nested array is walked into a new map, so its keys stay separate
                            // from those at the outer level.
                            populateExtrasIntoMap(params, params.getJSONArray("extras"), nestedKeyValueMap);
                            keyValueMap.put(key, nestedKeyValueMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called with an intent and a null bundle at the top level, and with a null intent and a
     * bundle for the single nested level. Entries that are neither String nor HashMap are ignored,
     * and HashMap iteration gives no fixed order.
     */
    private void populateIntentData(Intent intent, Bundle bundle, HashMap<String, Object> keyValueMap) throws Exception {

        for(String key : keyValueMap.keySet()) {
            Object keyMapping = keyValueMap.get(key);

            if(keyMapping instanceof String) {
                // Plain string extras go into the intent, or into the nested bundle one level down
                if(intent != null) {
                    intent.putExtra(key, keyMapping.toString());
                } else if(bundle != null) {
                    bundle.putString(key, keyMapping.toString());
                }

            } else if(keyMapping instanceof HashMap) {
                // The nested map is written into a new Bundle first, and any map found inside it
                // throws. So {b={c="2"}} becomes a Bundle extra b holding c="2", while
                // {b={c={d="3"}}} throws, and the launch method then rejects the call.
                HashMap<String, Object> nestedMap = (HashMap<String, Object>)keyMapping;
                Bundle nestedBundle = new Bundle();
                populateIntentData(null, nestedBundle, nestedMap);
                if(intent != null) {
                    intent.putExtra(key, nestedBundle);
                } else if(bundle != null) {
                    // 2 levels deep error exception, cannot have more than 1 level deep extras
                    throw new Exception("Attempted to put extras 2 levels down which is not permitted.");
                }
            }
        }
    }

    /**
     * Recursively build a JSON object (JSObject) from a provided Bundle.
     * 
     * @param json The JSON object to build up.
     * @param bundle The bundle to build the JSON object from.
     * @throws JSONException If there is a problem building the JSON from the provided bundle.
     */
    private void buildJSONObjectFromBundle(JSObject json, Bundle bundle) throws JSONException {
        // Each non-Bundle value goes through toString, so a long 1500 becomes "1500", a boolean
        // becomes "true", and null becomes the empty string. Nested Bundles become nested objects,
        // with no depth limit.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                // Recursively process nested Bundles
                JSObject nestedJson = new JSObject();
                buildJSONObjectFromBundle(nestedJson, (Bundle) value);
                json.put(key, nestedJson);
            } else {
                // Store other values as strings
                json.put(key, value != null ? value.toString() : "");
            }
        }
    }
}
