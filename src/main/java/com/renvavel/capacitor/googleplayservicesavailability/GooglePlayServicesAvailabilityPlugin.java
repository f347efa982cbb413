/*
 * Exposes the Play Services check to the Capacitor bridge. load builds the checker from the host
 * activity, and each call reads a "version" argument and resolves with an availability flag and an
 * error string, rejecting if anything throws.
 */
package com.renvavel.capacitor.googleplayservicesavailability;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GooglePlayServicesAvailability")
public class GooglePlayServicesAvailabilityPlugin extends Plugin {

  public static final String TAG = "GooglePlayServicesAvailability";

  private GooglePlayServicesAvailability implementation;

  @Override
  public void load() {
    // The plugin method below uses this instance, so it is built once when the plugin loads.
    implementation = new GooglePlayServicesAvailability(getActivity());
  }

  @PluginMethod
  public void isGooglePlayServicesAvailable(PluginCall call) {
    try {
      boolean available = false;
      String errorMessage = "";

      int version = call.getInt("version");

      // A version of 0 skips the lookup and resolves with available false and this message.
      if (version == 0) {
        errorMessage = "Google Play Services version is insufficient";
      } else {
        available = implementation.isGooglePlayServicesAvailable(version);
      }

      JSObject ret = new JSObject();
      ret.put("available", available);
      ret.put("error", errorMessage);

      call.resolve(ret);
    } catch (Exception e) {
      call.reject(e.getLocalizedMessage());
    }
  }
}
