/*
 * Wraps WifiManager for the activity: it reports radio state, current and saved eduroam networks,
 * starts scans, and builds, adds and activates a PEAP eduroam configuration. getSavedIdentity
 * doubles as the lookup that stores the saved network's id in eduroamNetworkId, which
 * connectEduroam reads right after calling it. The constructor registers a WifiStateReceiver on
 * the application context so scan, radio and connection broadcasts reach the callback;
 * registerReceiver and unregisterReceiver follow the activity's resume and pause.
 */
package de.lansavik.eduroam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class WifiHelper {

    private static final String LOG_TAG = "j";
    private Context context;
    /**
     * Id of the configured eduroam network, or -1 when none was found on the last getSavedIdentity
     * call.
     */
    private int eduroamNetworkId;
    private WifiStateReceiver receiver;

    @SuppressWarnings("WeakerAccess")
    WifiHelper(Context context, WifiStateCallback listener) {
        this.context = context.getApplicationContext();
        receiver = new WifiStateReceiver(context, listener);
        registerReceiver();
    }

    private void applyCaCertificate(WifiEnterpriseConfig enterpriseConfig, String identity) {
        if (identity.endsWith("@campus.example")) {
            //Wir haben ein Konto der Hochschule
            enterpriseConfig.setCaCertificates(loadCaCertificates());
        } else if (identity.contains("@") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Konto einer anderen Einrichtung: Server gegen die System-CAs und die Domäne des Kontos prüfen
            enterpriseConfig.setCaPath("/system/etc/security/cacerts");
            enterpriseConfig.setDomainSuffixMatch(identity.substring(identity.indexOf('@') + 1));
        }
    }

    @SuppressLint("NewApi")
    private WifiConfiguration buildWifiConfiguration(String password, String identity) {
        WifiConfiguration config = new WifiConfiguration();
        // Android expects a plain-text SSID wrapped in double quotes; getCurrentNetwork and
        // getSavedIdentity strip them again for comparison.
        config.SSID = "\"eduroam\"";
        config.enterpriseConfig.setIdentity(identity);
        config.enterpriseConfig.setPassword(password);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        // A fixed anonymous outer identity is used for every account; the real identity is set
        // above.
        config.enterpriseConfig.setAnonymousIdentity("eduroam@campus.example");
        applyCaCertificate(config.enterpriseConfig, identity);
        return config;
    }

    private X509Certificate[] loadCaCertificates() {

        // Reads the raw ca resource as a sequence of X.509 certificates, one generateCertificate
        // call per certificate until the stream reports nothing left; parse or read errors end the
        // loop and keep the certificates parsed so far, so the result may be shorter or empty.
        InputStream fin = context.getResources().openRawResource(R.raw.ca);
        BufferedInputStream bin = new BufferedInputStream(fin);
        List<X509Certificate> certificates = new ArrayList<>();

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert;
            while (bin.available() > 0) {
                cert = cf.generateCertificate(bin);
                certificates.add((X509Certificate) cert);

                System.err.println(((X509Certificate) cert).getSubjectDN());

            }
        } catch (CertificateException ex) {
            ex.printStackTrace();
            try {
                // On a parse failure the next 20 bytes, if present, are printed for diagnosis.
                if (bin.available() > 20) {
                    byte[] bytes = new byte[20];
                    bin.read(bytes, 0, 20);
                    System.out.println(new String(bytes));
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                bin.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        X509Certificate[] result = new X509Certificate[certificates.size()];
        return certificates.toArray(result);
    }

    WifiConfiguration createConfiguration(String password, String identity) {
        return buildWifiConfiguration(password, identity);
    }

    /**
     * Returns the connected SSID with every double quote removed, e.g. the quoted "eduroam"
     * becomes eduroam, or an empty string when there is no connection info.
     */
    String getCurrentNetwork() {
        Log.i(LOG_TAG, "getCurrentNetwork: start!");
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid;
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            ssid = wifiInfo.getSSID().replaceAll("\"", "");
            Log.i(LOG_TAG, "getCurrentNetwork: result = " + ssid);
        } else {
            ssid = "";
        }
        return ssid;
    }

    /**
     * Turns the radio on and adds the configuration without selecting it; the new network id is
     * not kept, so connectEduroam later finds it by SSID.
     */
    void addAndEnableNetwork(WifiConfiguration config) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
            wifiManager.addNetwork(config);
        } else {
            Log.e(LOG_TAG, "WifiManager null");
        }
    }

    void setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    @SuppressLint("NewApi")
    String getSavedIdentity() {
        String result = "";
        // Reset first so a stale id from an earlier lookup is never used when eduroam is no longer
        // configured.
        eduroamNetworkId = -1;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getConfiguredNetworks() != null) {
            List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
            // Only the first configuration whose unquoted SSID is exactly eduroam is used,
            // case-sensitive.
            for (WifiConfiguration config : configurationList) {
                if (config.SSID.replaceAll("\"", "").equals("eduroam")) {
                    eduroamNetworkId = config.networkId;
                    result = config.enterpriseConfig.getIdentity();
                    break;
                }
            }
        }
        return result;
    }

    boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        } else {
            return false;
        }
    }

    void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        context.registerReceiver(receiver, intentFilter);
    }

    void startScan() {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) wifiManager.startScan();
    }

    /**
     * Re-reads the saved network, then disconnects and enables it with the flag that also disables
     * other networks, forcing a switch; without a saved eduroam entry nothing happens.
     */
    void connectEduroam() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // refreshes eduroamNetworkId
        getSavedIdentity();
        if (eduroamNetworkId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(eduroamNetworkId, true);
        }
    }

    void unregisterReceiver() {
        receiver.unregister();
    }
}
