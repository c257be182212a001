/*
 * Launches SettingsActivity again and again, each time after hooking one more SetupHelper or
 * RootHelper check to return true, and so walks the setup dialog from its deepest failure, not
 * rooted, to the last, another version active, checking message, link and what the button starts.
 * Hooks stay for the rest of the process, so the order of steps in the first test matters. The
 * second test checks that values chosen on the screen reach XSharedPreferences with the types the
 * hooks read.
 */
package com.elsatro.callnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

// The module's own app as it is launched, with the module not active in this process.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity mActivity;

    private AlertDialog launch() {
        // Reset so that a launch showing no dialog gives null, not a dialog left from an earlier
        // launch.
        ShadowAlertDialog.reset();
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Asserts the message is clickable and returns its first link.
     */
    private static String link(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        return message.getUrls()[0].getURL();
    }

    // Clicks the dialog's button, which finishes the app; returns what the click started.
    private Intent click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.isFinishing());
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void setupShowsTheDeepestFailureThenClearsTheSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A non-default value, so the test can see the first launch set it back to vibrate.
        settings.edit().putString("alert_type", "audio_speaker").commit();
        AlertDialog dialog = launch();
        assertTrue(message(dialog).contains("not rooted"));
        assertEquals("https://en.wikipedia.org/wiki/Rooting_(Android)", link(dialog));
        assertFalse(settings.getBoolean("first_launch", true));
        assertEquals("vibrate", settings.getString("alert_type", null));
        // The not-rooted button starts no activity; it only finishes.
        assertNull(click(dialog));

        // Every later call to the real method now returns true, for the rest of this test and
        // process.
        XposedHelpers.findAndHookMethod(RootHelper.class, "isDeviceRooted", XC_MethodReplacement.returnConstant(true));
        dialog = launch();
        assertTrue(message(dialog).contains("installer is not installed"));
        assertEquals("https://repo.xposed.info/module/de.robv.android.xposed.installer", link(dialog));

        ComponentName installer = new ComponentName("de.robv.android.xposed.installer", "Welcome");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(installer);
        // A launcher activity for the installer package lets setup find the installer installed.
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(installer, launcher);
        dialog = launch();
        assertTrue(message(dialog).contains("framework is not running"));
        // The button then opens the installer at its install section.
        assertEquals("install", click(dialog).getStringExtra("section"));

        XposedHelpers.findAndHookMethod(SetupHelper.class, "isXposedRunning", XC_MethodReplacement.returnConstant(true));
        dialog = launch();
        assertTrue(message(dialog).contains("module is not enabled"));
        Intent modules = click(dialog);
        assertEquals("de.robv.android.xposed.installer.OPEN_SECTION", modules.getAction());
        assertEquals("modules", modules.getStringExtra("section"));

        // Another version of the module is active.
        XposedHelpers.findAndHookMethod(SetupHelper.class, "isModuleEnabled", XC_MethodReplacement.returnConstant(true));
        dialog = launch();
        assertTrue(message(dialog).contains("another version"));
        // Cancelling, not only the button, also finishes the app.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void chosenSettingsAreWhatTheHooksRead() {
        PreferenceManager screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceManager();
        ((ListPreference) screen.findPreference("alert_type")).setValue("audio_earpiece");
        ((EditTextPreference) screen.findPreference("vibrate_time")).setText("300");

        // Reads the file as the hooks do, through reload, so the test sees what the screen wrote
        // to the world-readable file.
        XSharedPreferences prefs = new XSharedPreferences(Main.MODULE_PACKAGE_NAME);
        prefs.reload();
        assertEquals("audio_earpiece", prefs.getString(Main.SETTING_ALERT_TYPE, null));
        // Comes back as an int because IntEditTextPreference persists the text "300" with
        // persistInt; the stub's getInt casts the stored value to Integer.
        assertEquals(300, prefs.getInt(Main.SETTING_VIBRATE_TIME, 0));
    }
}
