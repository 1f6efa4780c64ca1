/*
 * Activity presenting a four-row checklist for setting up eduroam: Wi-Fi enabled, eduroam in
 * range, credentials saved, and current network, each with a question, ok or cross icon.
 * WifiHelper's receiver drives the rows through the WifiStateCallback methods, while the separate
 * listener classes reach into the package-private views and helper. On each resume all rows reset
 * to question and the current radio state is replayed, which starts a scan whose result fills the
 * remaining rows and enables the credential fields. Pressing the editor action in either field
 * builds, adds and connects an eduroam configuration, then schedules a delayed reconnect.
 */
package de.lansavik.eduroam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

@SuppressLint("NewApi")
public class EduroamInstall extends AppCompatActivity implements WifiStateCallback, TextView.OnEditorActionListener {

    /**
     * Rows 1 to 4 in layout order: Wi-Fi, eduroam reception, user data, current network; icon and
     * text fields are paired by row.
     */
    ImageView wlanIcon, eduroamIcon, userDataIcon, networkIcon;
    TextView wlanText, eduroamText, userDataText, networkText;
    EditText userNameEdit, passwordEdit;
    WifiHelper wifiHelper;
    /**
     * Created on first use of the info menu item and reused afterwards.
     */
    AppCompatDialog infoDialog = null;
    ProgressBar scanProgress, selectProgress;
    ToggleButton wifiToggle;
    enum CheckState {
        question, ok, cross
    }

    private void setCheckState(ImageView imageView, CheckState state){

        int image;
        switch (state) {
            case question:
                image = R.drawable.check_question;
                break;
            case ok:
                image = R.drawable.check_ok;
                break;
            case cross:
                image = R.drawable.check_cross;
                break;
            default:
                return;
        }
        Drawable drawable = ContextCompat.getDrawable(EduroamInstall.this, image);
        imageView.setImageDrawable(drawable);

    }

    private void checkLocationEnabled(){
        // Asks whether the network location provider is on; any exception from the lookup counts
        // as off, and then a dialog offers to open location settings or cancel.
        LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        boolean isEnabled = false;
        try {
            isEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if(!isEnabled)
        {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.location_network_not_enabled));
            alertDialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new OpenLocationSettingsListener(EduroamInstall.this));
            alertDialog.setNegativeButton(getString(R.string.cancel), new CancelDialogListener(EduroamInstall.this));
            alertDialog.show();
        }
    }

    /**
     * Called for each connectivity broadcast; the SSID may still carry quotes or be empty when
     * disconnected, and contains matches eduroam either way, while an empty SSID gives a cross.
     */
    @Override
    public void onNetworkChanged(String networkSSID) {
        selectProgress.setVisibility(View.INVISIBLE);
        networkText.setText(getText(R.string.netzwerk) + " " + networkSSID);
        if (networkSSID.contains("eduroam")) {
            setCheckState(networkIcon, CheckState.ok);
        } else {
            setCheckState(networkIcon, CheckState.cross);
        }

    }

    @Override
    public void onWifiStateChanged(boolean enabled) {
        if (enabled) {
            setCheckState(wlanIcon, CheckState.ok);
            wlanText.setText(getText(R.string.wlanAktiviert));
            Log.i("EduroamInstall", "onWifiStateChanged: is enabled, start scan");
            scanProgress.setVisibility(View.VISIBLE);
            // Exact, case-sensitive match on the unquoted SSID; when already on eduroam the rows
            // are filled immediately instead of waiting for the scan.
            if (wifiHelper.getCurrentNetwork().equals("eduroam")) {
                onScanResult(true);
            }

            wifiHelper.startScan();
        } else {
            setCheckState(wlanIcon, CheckState.cross);
            setCheckState(networkIcon, CheckState.cross);
            wlanText.setText(getText(R.string.wlanNichtAktiviert));
            scanProgress.setVisibility(View.INVISIBLE);
            wifiToggle.setVisibility(View.VISIBLE);
            // Unchecking the toggle fires WifiToggleListener with false, which asks the helper to
            // disable Wi-Fi, matching the state just reported.
            wifiToggle.setChecked(false);
        }
    }

    @Override
    public void onScanResult(boolean eduroamFound) {

        Log.i("EduroamInstall", "scan  recieved, contains eduroam: " + eduroamFound);

        // Credential fields are editable only while eduroam is in range.
        if (eduroamFound) {
            setCheckState(eduroamIcon, CheckState.ok);
            eduroamText.setText(getText(R.string.eduroamEmfangbar));
            userNameEdit.setEnabled(true);
            passwordEdit.setEnabled(true);
        } else {
            setCheckState(eduroamIcon, CheckState.cross);
            eduroamText.setText(getText(R.string.eduroamNichtEmfangbar));
            userNameEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
        }

        // Also refreshes the helper's saved network id as a side effect.
        String savedIdentity = wifiHelper.getSavedIdentity();

        if (!savedIdentity.equals("")) {
            setCheckState(userDataIcon, CheckState.ok);
            userDataText.setText(getText(R.string.benutzerdatenEingetragen));
        } else {
            setCheckState(userDataIcon, CheckState.cross);
            userDataText.setText(getText(R.string.benutzerdatenNichtEingetragen));
        }

        // Prefills the user name only if the field is empty, so text the user is typing is not
        // overwritten.
        if (!savedIdentity.equals("") && userNameEdit.getText().toString().isEmpty()) {
            userNameEdit.setText(savedIdentity);
        }

        scanProgress.setVisibility(View.INVISIBLE);

        String currentNetwork = wifiHelper.getCurrentNetwork();

        networkText.setText(getText(R.string.netzwerk) + " : " + currentNetwork);
        // The spinner is hidden only when connected to eduroam, so a pending switch keeps showing
        // progress.
        if (currentNetwork.contains("eduroam")) {
            setCheckState(networkIcon, CheckState.ok);
            selectProgress.setVisibility(View.INVISIBLE);
        } else {
            setCheckState(networkIcon, CheckState.cross);
        }
    }

    /**
     * Binds every view before creating WifiHelper, because the helper registers its receiver at
     * once and the callbacks write to these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_eduroam_install);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        wlanIcon = (ImageView) findViewById(R.id.ImageCheck1);
        eduroamIcon = (ImageView) findViewById(R.id.ImageCheck2);
        userDataIcon = (ImageView) findViewById(R.id.ImageCheck3);
        networkIcon = (ImageView) findViewById(R.id.ImageCheck4);

        wlanText = (TextView) findViewById(R.id.TextCheck1);
        eduroamText = (TextView) findViewById(R.id.TextCheck2);
        userDataText = (TextView) findViewById(R.id.TextCheck3);
        networkText = (TextView) findViewById(R.id.TextCheck4);

        userNameEdit = (EditText) findViewById(R.id.editBenutzerName);
        // Both fields share the activity's editor handler, so the action key in either one
        // submits.
        userNameEdit.setOnEditorActionListener(this);
        passwordEdit = (EditText) findViewById(R.id.editPassword);
        passwordEdit.setOnEditorActionListener(this);
        scanProgress = (ProgressBar) findViewById(R.id.progressBarScan);
        selectProgress = (ProgressBar) findViewById(R.id.progressBarSelect);

        wifiToggle = (ToggleButton) findViewById(R.id.toggleWifi);
        wifiToggle.setOnCheckedChangeListener(new WifiToggleListener(EduroamInstall.this));

        eduroamIcon.setOnClickListener(new ScanButtonListener(EduroamInstall.this));
        networkIcon.setOnClickListener(new CurrentNetworkClickListener(EduroamInstall.this));

        wifiHelper = new WifiHelper(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eduroam_install, menu);
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        String identity = userNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // Returning false when either field is empty leaves the key event to the default handling.
        if (identity == null || identity.equals("") || password == null || password.equals("")) {
            return false;
        }

        // A bare user name with neither @ nor dot gets the autoextend string resource, stripped of
        // double quotes, appended and written back; e.g. jdoe is extended while j.doe or jdoe@x
        // stays as typed.
        if (!identity.contains("@") && !identity.contains(".")) {
            identity = identity + getResources().getString(R.string.autoextend).replaceAll("\"", "");
            userNameEdit.setText(identity);
        }

        selectProgress.setVisibility(View.VISIBLE);

        WifiConfiguration configuration = wifiHelper.createConfiguration(password, identity);

        // Marks user data ok as soon as a configuration is built, without waiting for a
        // connection.
        setCheckState(userDataIcon, CheckState.ok);

        // Adds the network first so connectEduroam can find it among the configured networks; the
        // delayed task retries the connect two seconds later.
        wifiHelper.addAndEnableNetwork(configuration);
        wifiHelper.connectEduroam();

        // an AsyncTask can only be executed once
        if (refreshTask.getStatus().equals(Status.FINISHED)) {
            refreshTask = new DelayedRefreshTask(EduroamInstall.this);
        }
        if(!refreshTask.getStatus().equals(Status.RUNNING)){
            refreshTask.execute();
        }

        return true;
    }

    /**
     * Initialized with the instance so the first submit finds it pending.
     */
    AsyncTask<Void, Void, Void> refreshTask = new DelayedRefreshTask(EduroamInstall.this);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_info:
                if (infoDialog == null) {
                    infoDialog = new AppCompatDialog(EduroamInstall.this);
                    infoDialog.setTitle("Info");
                    infoDialog.setContentView(R.layout.info_dialog);
                }
                infoDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops broadcast delivery while the activity is not visible; onResume registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("EduroamInstall", "onPause: unregister Receiver!");
        wifiHelper.unregisterReceiver();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request issued in onStart with the same code is handled; a denial
        // marks the reception row as question and shows the scanVerboten text.
        switch (requestCode) {
            case 18 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                else {
                    setCheckState(eduroamIcon, CheckState.question);
                    eduroamText.setText(getText(R.string.scanVerboten));
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers before replaying state so the scan started below reports back.
        wifiHelper.registerReceiver();
        Log.i("EduroamInstall", "onResume: set all to question!");
        setCheckState(wlanIcon, CheckState.question);
        setCheckState(eduroamIcon, CheckState.question);
        setCheckState(userDataIcon, CheckState.question);
        setCheckState(networkIcon, CheckState.question);

        // The network row text is not reset here; it keeps its last text until the next scan or
        // network event.
        wlanText.setText(getText(R.string.wlan));
        eduroamText.setText(getText(R.string.eduroam));
        userDataText.setText(getText(R.string.benutzerdaten));

        // Replays the current radio state through the callback, which starts a scan when Wi-Fi is
        // on.
        onWifiStateChanged(wifiHelper.isWifiEnabled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests fine location when not granted, with a rationale toast if the system asks for
        // one; the location provider check runs afterwards regardless of the outcome, since the
        // request answers asynchronously.
        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.ACCESS_FINE_LOCATION )) {
                Toast.makeText(this, R.string.location_permission_rationale, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions( this,
                    new String[] {  android.Manifest.permission.ACCESS_FINE_LOCATION  },
                    18 );

        }
        checkLocationEnabled();
    }


}
