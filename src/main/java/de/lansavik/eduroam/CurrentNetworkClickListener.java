/*
 * Handles taps on the network row icon: when the current SSID is not eduroam, ignoring case, it
 * shows the selection spinner and asks the helper to switch to the saved eduroam network;
 * otherwise it just hides the spinner.
 */
package de.lansavik.eduroam;

import android.view.View;

class CurrentNetworkClickListener implements View.OnClickListener {

    final EduroamInstall activity;

    CurrentNetworkClickListener(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!activity.wifiHelper.getCurrentNetwork().equalsIgnoreCase("eduroam")) {
            activity.selectProgress.setVisibility(View.VISIBLE);
            activity.wifiHelper.connectEduroam();
        } else {
            activity.selectProgress.setVisibility(View.INVISIBLE);
        }
    }
}
