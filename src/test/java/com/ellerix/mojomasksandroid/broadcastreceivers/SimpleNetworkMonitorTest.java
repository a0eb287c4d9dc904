/*
 * Checks the static readings of SimpleNetworkMonitor against Robolectric's connectivity, Wi-Fi and
 * settings shadows; AppHost supplies the application context they read. The single test changes
 * one device setting at a time and asserts the readings right after, with no broadcast or wait in
 * between.
 */
package com.ellerix.mojomasksandroid.broadcastreceivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ellerix.mojomasksandroid.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

/** SimpleNetworkMonitor's readings follow the device's network, Wi-Fi and airplane mode. */
@RunWith(RobolectricTestRunner.class)
public class SimpleNetworkMonitorTest {

    @Test
    public void readingsFollowNetworkWifiAndAirplaneMode() throws Exception {
        AppHost host = new AppHost();
        // With Robolectric's default active network, the monitor reports connected and not
        // connecting.
        assertTrue(SimpleNetworkMonitor.isNetworkConnected());
        assertFalse(SimpleNetworkMonitor.isNetworkConnecting());
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A Wi-Fi network in the CONNECTING state reads as connecting but not connected.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(SimpleNetworkMonitor.isNetworkConnecting());
        assertFalse(SimpleNetworkMonitor.isNetworkConnected());
        // No active network makes both readings false.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(SimpleNetworkMonitor.isNetworkConnected());
        assertFalse(SimpleNetworkMonitor.isNetworkConnecting());

        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, it is neither enabled nor connected.
        wifi.setWifiEnabled(false);
        assertFalse(SimpleNetworkMonitor.isWifiEnabled());
        assertFalse(SimpleNetworkMonitor.isWifiConnected());
        wifi.setWifiEnabled(true);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // Network id -1 reads as enabled but not joined.
        shadowOf(joined).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(joined);
        assertTrue(SimpleNetworkMonitor.isWifiEnabled());
        assertFalse(SimpleNetworkMonitor.isWifiConnected());
        // Both 3 and 0 count as joined, so only -1 is taken as no network here.
        shadowOf(joined).setNetworkId(3);
        assertTrue(SimpleNetworkMonitor.isWifiConnected());
        shadowOf(joined).setNetworkId(0);
        assertTrue(SimpleNetworkMonitor.isWifiConnected());

        // Airplane mode is off by default and is read from settings.
        assertFalse(SimpleNetworkMonitor.isAirplaneMode());
        ShadowSettings.setAirplaneMode(true);
        assertTrue(SimpleNetworkMonitor.isAirplaneMode());
    }
}
