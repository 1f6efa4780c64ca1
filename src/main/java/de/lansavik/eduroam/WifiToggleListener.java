/*
 * Forwards the Wi-Fi toggle's checked state to the helper, switching the radio on or off; the
 * resulting state broadcast then updates the activity.
 */
package de.lansavik.eduroam;

import android.util.Log;
import android.widget.CompoundButton;

class WifiToggleListener implements CompoundButton.OnCheckedChangeListener{

    final EduroamInstall activity;

    WifiToggleListener(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i("EduroamInstall", "enable/disable Wifi");
        activity.wifiHelper.setWifiEnabled(isChecked);
    }
}
