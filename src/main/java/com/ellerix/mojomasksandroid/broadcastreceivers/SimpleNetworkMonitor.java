package com.ellerix.mojomasksandroid.broadcastreceivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.ellerix.mojomasksandroid.MojoMasksApplication;

/**
 * Static connectivity helpers that read system services through the application instance, so they
 * need no caller-supplied Context.
 */
public final class SimpleNetworkMonitor {
    /** Tag to use when logging from this class */
    private final static String TAG = "SimpleNetworkMonitor";

    /**
     * Only static methods are offered, so construction is blocked.
     */
    private SimpleNetworkMonitor() {
        // Prevent instances
    }

    /**
     * Gets whether the active network is in the connecting state
     * @return true if the active network is connecting, false if not
     */
    public static boolean isNetworkConnecting() {
        // True only when the active network, not yet connected, reports CONNECTING.
        boolean networkConnecting = false;

        if (!isNetworkConnected()) {
            ConnectivityManager cMan = (ConnectivityManager) MojoMasksApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cMan == null) {
                Log.w(TAG, "Unable to create ConnectivityManager instance");
            } else {
                NetworkInfo ninfo = cMan.getActiveNetworkInfo();
                networkConnecting = ((null != ninfo) && (ninfo.getState() == NetworkInfo.State.CONNECTING));
            }
        }

        return networkConnecting;
    }

    /**
     * Gets the network state
     * <br><br>
     * if (connection == null) --> dunno
     * <br>
     * if (connection.isConnected()) --> everything is connected
     * <br>
     * else --> Transitional state
     * <br><br>
     * @see ConnectivityManager#getActiveNetworkInfo()
     * @see NetworkInfo#isConnected()
     * @return true if the device is connected to a network, false if not
     */
    public static boolean isNetworkConnected() {
        // False when the ConnectivityManager is unavailable or there is no active network.
        boolean networkConnected = false;
        ConnectivityManager cMan = (ConnectivityManager) MojoMasksApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cMan == null) {
            Log.w(TAG, "Unable to create ConnectivityManager instance");
        } else {
            NetworkInfo ninfo = cMan.getActiveNetworkInfo();
            networkConnected = ((null != ninfo) && ninfo.isConnected());
        }
        return networkConnected;
    }

    /**
     * Gets the Wifi state from the WifiManager
     *
     * @return true if Wifi is enabled, false if not
     */
    public static synchronized boolean isWifiEnabled() {
        MojoMasksApplication app = MojoMasksApplication.getInstance();
        // The WifiManager is taken from the application context rather than the application object
        // itself.
        WifiManager wMan = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wMan.isWifiEnabled();
    }

    /**
     * Gets the Wifi state from the WifiManager
     *
     * @return true if the device is connected to a Wifi network, false if not
     */
    public static synchronized boolean isWifiConnected() {
        // Both Wifi queries are synchronized on the class, so they never run at the same time.
        // With Wifi disabled this returns false without reading connection info.
        boolean wifiConnected = false;
        MojoMasksApplication app = MojoMasksApplication.getInstance();
        WifiManager wMan = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wMan.isWifiEnabled()) {
            WifiInfo wifiInfo = wMan.getConnectionInfo();
            int networkId = wifiInfo.getNetworkId();
            // Network ids start at 0, so only -1 reads as not connected.
            wifiConnected = (networkId != -1); // When wifi is enabled, but not connected, the network ID returned from the manager is -1
        }
        return wifiConnected;
    }

    /**
     * Gets the state of airplane mode
     * @return true means airplane mode is enabled
     */
    public static boolean isAirplaneMode() {
        Context context = MojoMasksApplication.getInstance().getApplicationContext();
        return (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
    }
}
