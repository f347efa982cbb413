/*
 * Wraps the Google Play Services availability check for one activity. It reports true only when
 * the check against a required minimum APK version returns success.
 */
package com.renvavel.capacitor.googleplayservicesavailability;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesAvailability {

  private final GoogleApiAvailability googleApiAvailability;
  private Activity activity;

  public GooglePlayServicesAvailability(AppCompatActivity activity) {
    this.activity = activity;
    googleApiAvailability = GoogleApiAvailability.getInstance();
  }

  /**
   * Any other result, such as services missing or too old, gives false.
   */
  public boolean isGooglePlayServicesAvailable(int minApkVersion) {
    return (googleApiAvailability.isGooglePlayServicesAvailable(activity, minApkVersion) == ConnectionResult.SUCCESS);
  }
}
