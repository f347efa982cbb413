/*
 * Logs the given value under the "Echo" tag and returns it unchanged.
 */
package com.renvavel.cordova.capacitorpaymentsplugin;

import android.util.Log;

public class CapacitorPayments {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
