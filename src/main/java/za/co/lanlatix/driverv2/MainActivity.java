/*
 * Android entry activity that hosts the Capacitor bridge and adds a payments plugin when it is
 * created.
 */
package za.co.lanlatix.driverv2;

import android.os.Bundle;

import com.renvavel.cordova.capacitorpaymentsplugin.CapacitorPaymentsPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    public static final String TAG = "[MainActivity]";

    @Override
    public void onCreate(Bundle savedInstanceState){
      // Must come before super.onCreate, which builds the bridge from the plugins registered so
      // far.
      registerPlugin(CapacitorPaymentsPlugin.class);
      super.onCreate(savedInstanceState);
    }

}
