package com.britelix.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Reads whether the device's hotspot is on by calling WifiManager's isWifiApEnabled through
 * reflection, since it isn't public API; any failure, such as the method being absent, answers
 * false.
 */
public class WiFiManager {

    /** The hotspot's state from WifiManager's hidden isWifiApEnabled, false when it can't be read. */
    public static boolean isWiFiApEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
