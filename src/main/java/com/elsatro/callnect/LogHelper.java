package com.elsatro.callnect;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;

// For external logging.
public class LogHelper {
    private static String TAG = "Callnect: ";

    // Logs that are output only on verbose
    public static void debugLog(String str) {
        if (getLogLevel().equals("verbose")) {
            XposedBridge.log(TAG + str);
        }
    }

    // Logs that are output only on default, and verbose
    public static void defaultLog(String str) {
        String level = getLogLevel();
        if (level.equals("default") || level.equals("verbose")) {
            XposedBridge.log(TAG + str);
        }
    }

    /**
     * Builds and reloads fresh preferences on every log call, so a level change applies at once.
     * Any level other than "default" or "verbose" silences both methods.
     */
    private static String getLogLevel() {
        XSharedPreferences prefs = new XSharedPreferences(Main.MODULE_PACKAGE_NAME);
        prefs.reload();
        return prefs.getString("logging_level", "default");
    }
}
