package com.elsatro.callnect;

import java.io.File;

// Tells SetupHelper whether the device is rooted.
public class RootHelper {

    // Rooted when an su binary stands in one of the usual system places.
    public static boolean isDeviceRooted() {
        String[] places = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/su/bin/su" };
        for (String place : places) {
            if (new File(place).exists()) {
                return true;
            }
        }
        return false;
    }
}
