/*
 * Dialog button handler for the negative choice of the location prompt; clicking it only lets the
 * dialog close.
 */
package de.lansavik.eduroam;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    final EduroamInstall activity;

    CancelDialogListener(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
