/*
 * Positive button handler for the location prompt shown by the activity; it opens the system
 * location source settings screen so the user can turn the network location provider on.
 */
package de.lansavik.eduroam;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

    final EduroamInstall activity;

    OpenLocationSettingsListener(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
}
