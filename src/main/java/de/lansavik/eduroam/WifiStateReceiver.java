/*
 * Turns three Wi-Fi system broadcasts into WifiStateCallback calls: scan results become an
 * eduroam-found flag, radio state changes become enabled or disabled, and connectivity changes
 * become the connected SSID. WifiHelper registers and unregisters it on the application context.
 */
package de.lansavik.eduroam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {

    private WifiStateCallback listener;
    private Context context;

    public WifiStateReceiver(Context context, WifiStateCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Unregisters from the application context of the stored context, matching where WifiHelper
     * registers it; the catch turns a call while not registered into a no-op.
     */
    public void unregister() {
        try {
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            //ups - es war wohl nicht registriert
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        switch (action) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean eduroamFound = false;
                // The SSID match ignores case, so an access point advertising EDUROAM also counts;
                // the loop stops at the first hit.
                for (ScanResult result : wm.getScanResults()) {
                    if (result.SSID.equalsIgnoreCase("eduroam")) {
                        eduroamFound = true;
                        break;
                    }
                }
                listener.onScanResult(eduroamFound);
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Intermediate states such as enabling or disabling are dropped, so the callback
                // only sees the two settled states.
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    listener.onWifiStateChanged(true);
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    listener.onWifiStateChanged(false);
                }
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                String ssid;
                if (networkInfo != null && networkInfo.isConnected()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The SSID is passed as reported, which can include surrounding double quotes;
                    // the activity's contains check still matches eduroam inside them. Not
                    // connected yields an empty string.
                    ssid = wifiInfo.getSSID();
                } else {
                    ssid = "";
                }
                listener.onNetworkChanged(ssid);
                break;
        }
    }
}
