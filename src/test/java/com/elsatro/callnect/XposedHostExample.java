/*
 * Reads the module class name from the xposed_init asset, builds it by reflection and hands it
 * three package loads, as a host would. It then sets alert_type and vibrate_time from system
 * properties on the real settings screen, answers one outgoing call, and prints the in-call state,
 * playback, speaker, vibration pattern and Xposed log. It asserts nothing; the printed lines are
 * the result.
 */
package com.elsatro.callnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.android.incallui.CallList;
import com.android.incallui.InCallPresenter;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the Xposed side, doing the host's part: loads the module named in assets/xposed_init
 * into the system process, the module's app and the dialer, chooses the alert on the real settings
 * screen, then runs the stand-in dialer through an outgoing call that is answered.
 * mvn test -Dtest=XposedHostExample -Dalert_type=audio_speaker -Dvibrate_time=300
 */
@RunWith(RobolectricTestRunner.class)
public class XposedHostExample {

    @Test
    public void run() throws Throwable {
        Application device = RuntimeEnvironment.getApplication();
        String moduleClass;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(device.getAssets().open("xposed_init")))) {
            // Only the first line is used, trimmed of surrounding spaces.
            moduleClass = in.readLine().trim();
        }
        IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(moduleClass).getDeclaredConstructor().newInstance();
        // The module's classes and the stubs share this test's class loader, so each load can find
        // the dialer classes it hooks.
        for (String packageName : new String[] {"android", "com.elsatro.callnect", "com.android.dialer"}) {
            module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, getClass().getClassLoader()));
        }

        PreferenceManager screen = Robolectric.buildActivity(SettingsActivity.class).setup().get().getPreferenceManager();
        ((ListPreference) screen.findPreference("alert_type")).setValue(System.getProperty("alert_type", "vibrate"));
        ((EditTextPreference) screen.findPreference("vibrate_time")).setText(System.getProperty("vibrate_time", "100"));

        // The device's media engine learns the sound's length.
        Uri sound = Uri.parse("android.resource://" + Main.MODULE_PACKAGE_NAME + "/" + R.raw.pre_boot03);
        // A 300 ms length, so the 300 ms idle further down lets playback finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager audio = device.getSystemService(AudioManager.class);

        CallList calls = new CallList();
        InCallPresenter presenter = new InCallPresenter();
        // Registers the presenter as the list's listener before any call changes.
        presenter.setUp(device, calls);
        // DIALING then ACTIVE is an answered outgoing call.
        calls.onUpdate("call-1", CallList.State.DIALING);
        calls.onUpdate("call-1", CallList.State.ACTIVE);
        // By the stub's rules a lone active call gives INCALL.
        System.out.println("In-call state: " + presenter.getInCallState());
        // False for vibrate alone, which creates no player.
        System.out.println("Sound playing: " + (!players.isEmpty() && players.get(0).isReallyPlaying())
                + ", speaker on: " + audio.isSpeakerphoneOn());
        // Advances the main looper past the sound's 300 ms so completion runs and the speaker
        // state after playback can be printed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        System.out.println("After playback, speaker on: " + audio.isSpeakerphoneOn());
        System.out.println("Vibration pattern: " + Arrays.toString(shadowOf(device.getSystemService(Vibrator.class)).getPattern()));
        System.out.println("Xposed log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) {
            System.out.println("  " + item.msg);
        }
    }
}
