/*
 * Robolectric tests that start the EduroamInstall activity, simulate Wi-Fi, scan, network and
 * permission events, then check the four checklist rows (icon resource and text), the progress
 * views and the networks the activity saves. The helpers below set state on the shadowed
 * WifiManager first (scan results, saved networks, connection info) and then send the matching
 * broadcast. Each broadcast is followed by draining the main looper, so the activity's receivers
 * have run before any assertion. Credential tests go through the password field's Done action and
 * then inspect the saved WifiConfiguration.
 */
package de.lansavik.eduroam;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDialog;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class EduroamInstallTest {

    /**
     * Application of the test environment; broadcasts, granted permissions and the
     * started-activity queue are read and set through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Wi-Fi service whose shadow the tests seed with scan results, saved networks and connection
     * info, and later query for the last enabled network.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private static EduroamInstall start() {
        // setup() runs the activity through create, start and resume, so its receivers and the
        // first checks exist before a test acts.
        return Robolectric.buildActivity(EduroamInstall.class).setup().get();
    }

    private static int icon(EduroamInstall activity, int id) {
        // getCreatedFromResId yields the drawable resource the ImageView was loaded from, so rows
        // are compared against R.drawable ids rather than pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(EduroamInstall activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery happens on the main looper; without idling it, receivers would not have run
        // when the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private void wifiState(int state) {
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private void scanResults(String... ssids) {
        ScanResult[] results = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = ssids[i];
        }
        // Results are stored before the broadcast so the activity finds them when its receiver
        // reads the scan results.
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private int saveEduroam(String identity) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is written in quotes, the form the activity's own saved config also carries
        // (see the credentials test).
        config.SSID = "\"eduroam\"";
        config.enterpriseConfig.setIdentity(identity);
        return wifi.addNetwork(config);
    }

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private EduroamInstall enterCredentials(String userName, String password) {
        // A fresh activity on each call; credentialsRules calls this twice, and only the second
        // call saves a network.
        EduroamInstall activity = start();
        ((EditText) activity.findViewById(R.id.editBenutzerName)).setText(userName);
        EditText passwordEdit = (EditText) activity.findViewById(R.id.editPassword);
        passwordEdit.setText(password);
        // The Done action is what submits the entered user name and password; merely setting the
        // text does nothing.
        passwordEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return activity;
    }

    @Test
    public void startShowsTheChecklistWithWifiApplied() {
        EduroamInstall activity = start();
        // The action bar must have the home flag set in its display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        assertEquals(R.drawable.check_ok, icon(activity, R.id.ImageCheck1));
        assertEquals(activity.getString(R.string.wlanAktiviert), text(activity, R.id.TextCheck1));
        assertEquals(R.drawable.check_question, icon(activity, R.id.ImageCheck2));
        assertEquals(activity.getString(R.string.eduroam), text(activity, R.id.TextCheck2));
        assertEquals(R.drawable.check_question, icon(activity, R.id.ImageCheck3));
        assertEquals(activity.getString(R.string.benutzerdaten), text(activity, R.id.TextCheck3));
        assertEquals(R.drawable.check_question, icon(activity, R.id.ImageCheck4));
        // Right after start a scan is pending, so the progress view shows while rows two to four
        // stay at the question icon.
        assertEquals(View.VISIBLE, activity.scanProgress.getVisibility());
    }

    @Test
    public void locationPermissionIsRequestedAndDenialForbidsTheScan() {
        EduroamInstall activity = start();
        // The activity asks for location permission with request code 18, and the test answers
        // with that same code.
        assertEquals(18, shadowOf(activity).getLastRequestedPermission().requestCode);
        scanResults("eduroam");
        // Even though a scan listing eduroam was already broadcast, a denial leaves row two at the
        // question icon with the scanVerboten text.
        activity.onRequestPermissionsResult(18, new String[] {ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(R.drawable.check_question, icon(activity, R.id.ImageCheck2));
        assertEquals(activity.getString(R.string.scanVerboten), text(activity, R.id.TextCheck2));

        // When the rationale flag is set, the next start shows the rationale as a toast and still
        // asks for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        activity = start();
        assertEquals(18, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(activity.getString(R.string.location_permission_rationale), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Once the permission is granted, a new activity does not ask again.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void locationDialogOpensTheLocationSettings() {
        // With the network location provider off, a start that holds the permission shows the
        // dialog asking to turn location on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        EduroamInstall activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_network_not_enabled), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so any work posted by the button click has run before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiStateBroadcastsUpdateTheWlanRow() {
        EduroamInstall activity = start();
        // Disabling Wi-Fi hides the scan progress, marks row four with a cross and shows the
        // toggle unchecked.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(activity.getString(R.string.wlanNichtAktiviert), text(activity, R.id.TextCheck1));
        assertEquals(R.drawable.check_cross, icon(activity, R.id.ImageCheck4));
        assertEquals(View.INVISIBLE, activity.scanProgress.getVisibility());
        assertEquals(View.VISIBLE, activity.wifiToggle.getVisibility());
        assertFalse(activity.wifiToggle.isChecked());

        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(activity.getString(R.string.wlanAktiviert), text(activity, R.id.TextCheck1));
        assertEquals(View.VISIBLE, activity.scanProgress.getVisibility());

        // With the connection info reporting eduroam, an enabled-state broadcast also marks row
        // two as OK.
        connectTo("eduroam");
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(R.drawable.check_ok, icon(activity, R.id.ImageCheck2));
    }

    @Test
    public void wifiToggleSwitchesWifi() {
        EduroamInstall activity = start();
        // Wi-Fi is switched off directly on the manager with no broadcast, so each click flips the
        // current state: the first turns it on, the second turns it off.
        wifi.setWifiEnabled(false);
        activity.wifiToggle.performClick();
        assertTrue(wifi.isWifiEnabled());
        activity.wifiToggle.performClick();
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void scanResultsSetTheEduroamAndUserDataRows() {
        EduroamInstall activity = start();
        scanResults("other");
        assertEquals(R.drawable.check_cross, icon(activity, R.id.ImageCheck2));
        assertFalse(activity.userNameEdit.isEnabled());
        assertFalse(activity.passwordEdit.isEnabled());
        assertEquals(R.drawable.check_cross, icon(activity, R.id.ImageCheck3));
        assertEquals(View.INVISIBLE, activity.scanProgress.getVisibility());

        // A click on the row two icon starts a new scan, which brings the progress back.
        activity.findViewById(R.id.ImageCheck2).performClick();
        assertEquals(View.VISIBLE, activity.scanProgress.getVisibility());
        // An eduroam network is saved before the scan arrives, so the user name field gets filled
        // from its stored identity.
        saveEduroam("jdoe@campus.example");
        scanResults("other", "eduroam");
        assertEquals(R.drawable.check_ok, icon(activity, R.id.ImageCheck2));
        assertEquals(activity.getString(R.string.eduroamEmfangbar), text(activity, R.id.TextCheck2));
        assertTrue(activity.userNameEdit.isEnabled());
        assertTrue(activity.passwordEdit.isEnabled());
        assertEquals(R.drawable.check_ok, icon(activity, R.id.ImageCheck3));
        assertEquals("jdoe@campus.example", activity.userNameEdit.getText().toString());
    }

    @Test
    public void credentialsAddAndConnectTheEduroamNetwork() throws Exception {
        // Wi-Fi starts off so the test can show that submitting credentials turns it on.
        wifi.setWifiEnabled(false);
        EduroamInstall activity = enterCredentials("jdoe", "geheim");
        // No network was saved before, so index 0 is the one the activity added.
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("jdoe@campus.example", activity.userNameEdit.getText().toString());
        assertEquals("\"eduroam\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X));
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, config.enterpriseConfig.getEapMethod());
        assertEquals("jdoe@campus.example", config.enterpriseConfig.getIdentity());
        assertEquals("geheim", config.enterpriseConfig.getPassword());
        assertEquals("eduroam@campus.example", config.enterpriseConfig.getAnonymousIdentity());
        // With a campus.example identity, a CA certificate whose subject holds O=campus.example is
        // attached.
        assertTrue(config.enterpriseConfig.getCaCertificate().getSubjectX500Principal().getName().contains("O=campus.example"));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Pair.create(config.networkId, true), shadowOf(wifi).getLastEnabledNetwork());

        // After the network is disabled, waiting on refreshTask shows that the activity's refresh
        // enables it again.
        wifi.disableNetwork(config.networkId);
        activity.refreshTask.get();
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
    }

    @Test
    public void credentialsRules() {
        // An empty password saves no network.
        enterCredentials("jdoe", "");
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // A name in a different domain is kept unchanged; in place of the bundled certificate it
        // gets the system CA path and a suffix match on the part after "@".
        EduroamInstall activity = enterCredentials("j.doe@uni.example", "geheim");
        assertEquals("j.doe@uni.example", activity.userNameEdit.getText().toString());
        WifiEnterpriseConfig foreign = wifi.getConfiguredNetworks().get(0).enterpriseConfig;
        assertNull(foreign.getCaCertificate());
        assertEquals("/system/etc/security/cacerts", foreign.getCaPath());
        assertEquals("uni.example", foreign.getDomainSuffixMatch());
    }

    @Test
    public void networkRowConnectsToEduroam() {
        EduroamInstall activity = start();
        // A saved network that is not eduroam: clicking row four must not enable it.
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"other\"";
        wifi.addNetwork(other);
        activity.findViewById(R.id.ImageCheck4).performClick();
        assertNull(shadowOf(wifi).getLastEnabledNetwork());

        int networkId = saveEduroam("jdoe@campus.example");
        // Once eduroam is saved, the click enables that network and shows the selection progress.
        activity.findViewById(R.id.ImageCheck4).performClick();
        assertEquals(View.VISIBLE, activity.selectProgress.getVisibility());
        assertEquals(Pair.create(networkId, true), shadowOf(wifi).getLastEnabledNetwork());

        connectTo("eduroam");
        // Already connected to eduroam, the click hides the selection progress.
        activity.findViewById(R.id.ImageCheck4).performClick();
        assertEquals(View.INVISIBLE, activity.selectProgress.getVisibility());
    }

    @Test
    public void networkStateBroadcastsUpdateTheNetworkRow() {
        EduroamInstall activity = start();
        connectTo("eduroam");
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(connected);
        // A connected NetworkInfo plus connection info for eduroam puts the SSID into row four's
        // text and the OK icon on it.
        assertTrue(text(activity, R.id.TextCheck4).contains("eduroam"));
        assertEquals(R.drawable.check_ok, icon(activity, R.id.ImageCheck4));

        // A broadcast with no network info extra sets row four back to a cross.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(R.drawable.check_cross, icon(activity, R.id.ImageCheck4));
    }

    @Test
    public void infoMenuOpensTheInfoDialog() {
        EduroamInstall activity = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppCompatDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pauseStopsAndResumeRestartsTheUpdates() {
        ActivityController<EduroamInstall> controller = Robolectric.buildActivity(EduroamInstall.class).setup();
        EduroamInstall activity = controller.get();
        // While paused, Wi-Fi broadcasts are not applied, so row one keeps its enabled text.
        controller.pause();
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(activity.getString(R.string.wlanAktiviert), text(activity, R.id.TextCheck1));

        // After resuming, the same broadcast updates row one again.
        controller.resume();
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(activity.getString(R.string.wlanNichtAktiviert), text(activity, R.id.TextCheck1));
    }
}
