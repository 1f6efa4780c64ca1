package de.lansavik.eduroam;

public interface WifiStateCallback {
    public void onWifiStateChanged(boolean enabled);
    public void onScanResult(boolean isEduroam);
    public void onNetworkChanged(String networkSSID);
}
