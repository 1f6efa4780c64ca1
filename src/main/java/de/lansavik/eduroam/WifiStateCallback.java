/*
 * Events the Wi-Fi broadcast receiver forwards to the activity's status display.
 */
package de.lansavik.eduroam;

public interface WifiStateCallback {
    public void onWifiStateChanged(boolean enabled);
    public void onScanResult(boolean eduroamFound);
    public void onNetworkChanged(String networkSSID);
}
