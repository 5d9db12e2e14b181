/*
 * Starts the Capacitor bridge activity, registering the update plugin before super.onCreate so the
 * bridge includes it.
 */
package pl.alnovo.zamykaczemordy;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ReaderUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
