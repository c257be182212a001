/*
 * Loads Main into a Google dialer package with Build.VERSION.SDK_INT forced to a chosen level, and
 * checks the Xposed log lines that load writes: levels 19 and 20 hook the call UI, and 18 is
 * refused.
 */
package com.elsatro.callnect;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

// A process of its own: the hooks placed here would alert twice in MainTest.
@RunWith(RobolectricTestRunner.class)
public class AndroidVersionGateTest {

    private List<String> loadIntoDialerAtSdk(int sdk) throws Throwable {
        // Saved so the finally block can put it back; otherwise every later test in this process
        // would see the forced level.
        int realSdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            // Clears earlier lines so the returned log holds only this load's.
            ShadowLog.clear();
            MainTest.load("com.google.android.dialer");
            return MainTest.xposedLog();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
        }
    }

    @Test
    public void kitKatHooksTheCallUIAndOlderIsRefused() throws Throwable {
        List<String> hooked = List.of("Callnect: Attempting 19to20 CallUIHook", "Callnect: Successful 19to20 CallUIHook");
        assertEquals(hooked, loadIntoDialerAtSdk(19));
        assertEquals(hooked, loadIntoDialerAtSdk(20));
        assertEquals(List.of("Callnect: Unsupported Android version trying to hook CallUI."), loadIntoDialerAtSdk(18));
    }
}
