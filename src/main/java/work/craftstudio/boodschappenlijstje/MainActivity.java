/*
 * Hosts the Capacitor web app and registers the visible-viewport plugin before the bridge starts
 * in super.onCreate.
 */
package work.craftstudio.boodschappenlijstje;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VisibleViewportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
