/*
 * Reads system properties and device details. getprop reaches android.os.SystemProperties.get
 * through reflection, so any failure to find or call it yields the default value.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorretra.xysdk.config.XYSDKConfig;

/**
 * 系统属性与设备信息
 */
public class Property {

    public static String getprop(String key, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String value = (String) systemProperties.getMethod("get", String.class, String.class)
                    .invoke(null, key, defaultValue);
            // An empty property value is treated as unset and replaced by the default.
            return value == null || value.isEmpty() ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 模拟器以外都按手机处理
     */
    public static boolean platformIsPhone() {
        // Depends only on XYSDKConfig.isEmulator.
        return !XYSDKConfig.isEmulator();
    }

    public static String getWlanMac(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when the Wi-Fi service or its connection info is unavailable or throws, or when
        // the address is null.
        return "02:00:00:00:00:00";
    }
}
