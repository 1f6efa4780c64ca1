/*
 * Background task that waits two seconds and then asks the helper to connect to eduroam again,
 * giving a freshly added network time to show up.
 */
package de.lansavik.eduroam;

import android.os.AsyncTask;

class DelayedRefreshTask extends AsyncTask<Void, Void, Void> {

    final EduroamInstall activity;

    DelayedRefreshTask(EduroamInstall activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        try {
            // An interrupted sleep is ignored and the connect attempt still happens.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            //do nothing
        }
        activity.wifiHelper.connectEduroam();
        return null;
    }
}
