/*
 * Gets the Wi-Fi service through the application context and captures the connection info once,
 * when constructed; that copy is never refreshed afterwards.
 */
package com.elveren.guluyizhan.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiAdmin {
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
    }
}
