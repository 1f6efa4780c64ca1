/*
 * Tapping the eduroam row icon shows the scan spinner and starts a Wi-Fi scan; the activity's scan
 * callback hides it again.
 */
package de.lansavik.eduroam;

import android.view.View;

class ScanButtonListener implements View.OnClickListener {

    final EduroamInstall activity;

    ScanButtonListener(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.scanProgress.setVisibility(View.VISIBLE);
        activity.wifiHelper.startScan();
    }
}
