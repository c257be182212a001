// Stand-in for the Xposed framework's API: reads another app's default settings file from inside
// any process: reload() reads it afresh, and its callers call it before they read.
package de.robv.android.xposed;

import android.app.ActivityThread;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class XSharedPreferences {

    private final String mPackageName;
    private Map<String, ?> mMap = new HashMap<>();

    public XSharedPreferences(String packageName) {
        mPackageName = packageName;
    }

    // An absent or unreadable file leaves no settings, so the callers' defaults apply.
    public void reload() {
        mMap = new HashMap<>();
        try {
            String dataDir = ActivityThread.currentApplication().getPackageManager()
                    .getApplicationInfo(mPackageName, 0).dataDir;
            File file = new File(dataDir, "shared_prefs/" + mPackageName + "_preferences.xml");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    mMap = XmlUtils.readMapXml(in);
                }
            }
        } catch (Exception e) {
            XposedBridge.log(e);
        }
    }

    public String getString(String key, String defValue) {
        Object value = mMap.get(key);
        return value != null ? (String) value : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = mMap.get(key);
        return value != null ? (Integer) value : defValue;
    }
}
