/*
 * Starts the Capacitor bridge activity and registers the file-save plugin before super.onCreate so
 * the bridge loads it.
 */
package com.eltelio.portal;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PrivateFileSavePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
