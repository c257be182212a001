/*
 * Drives Main's hooks through the stubbed dialer: each test commits settings to the default
 * preferences, moves call "1" through CallList states, and checks the Robolectric vibrator, audio
 * manager, media players and the "Xposed" log. The stub XposedBridge keeps hooks in a static map
 * for the whole process, so setUp loads Main only once and a second load would add a second set of
 * callbacks. load and xposedLog are shared with AndroidVersionGateTest.
 */
package com.elsatro.callnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.android.incallui.CallList;
import com.android.incallui.InCallPresenter;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

// Main loaded into the module's app and the dialer, once for the process as the framework does.
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Static because JUnit makes a new test instance for each test, while the hooks installed by
     * load stay for the process.
     */
    private static boolean sLoaded;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Settings written here are what the hooks read back; the tests use commit, not apply, so the
     * file is written before the call moves.
     */
    private final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
    private final CallList mCallList = new CallList();
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Throwable {
        if (!sLoaded) {
            load("com.elsatro.callnect");
            load("com.android.dialer");
            sLoaded = true;
        }
        // A fresh presenter each test becomes the list's listener, so each onUpdate reaches it
        // with that test's list.
        new InCallPresenter().setUp(mContext, mCallList);
        Uri sound = Uri.parse("android.resource://com.elsatro.callnect/" + R.raw.pre_boot03);
        // Gives the shadow media engine the alert sound's length, 300 ms, so idling the main
        // looper 300 ms later runs playback to completion.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Collects each created player in order, so mPlayers.get(1) is the player from the second
        // answer in a test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    static void load(String packageName) throws Throwable {
        new Main().handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName, Main.class.getClassLoader()));
    }

    static List<String> xposedLog() {
        return ShadowLog.getLogsForTag("Xposed").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * An outgoing answer is DIALING then ACTIVE; INCOMING then ACTIVE is an answered incoming
     * call.
     */
    private void answer(CallList.State before, String alertType) {
        mSettings.edit().putString("alert_type", alertType).commit();
        mCallList.onUpdate("1", before);
        mCallList.onUpdate("1", CallList.State.ACTIVE);
    }

    private long[] vibration() {
        // Null when nothing has vibrated, as the no-alert tests assert.
        return shadowOf(mContext.getSystemService(Vibrator.class)).getPattern();
    }

    private boolean speakerOn() {
        return mContext.getSystemService(AudioManager.class).isSpeakerphoneOn();
    }

    @Test
    public void answeredOutgoingCallVibratesByDefault() {
        // With vibrate_time 250 the pattern is {0, 250}: no delay, then 250 ms on; alert_type is
        // unset, and the result is vibration with no player.
        mSettings.edit().putInt("vibrate_time", 250).commit();
        mCallList.onUpdate("1", CallList.State.DIALING);
        mCallList.onUpdate("1", CallList.State.ACTIVE);
        assertArrayEquals(new long[] {0, 250}, vibration());
        assertTrue(mPlayers.isEmpty());
    }

    @Test
    public void answeredOutgoingCallPlaysTheSound() {
        answer(CallList.State.DIALING, "audio_earpiece");
        assertTrue(mPlayers.get(0).isReallyPlaying());
        assertFalse(speakerOn());

        answer(CallList.State.DIALING, "audio_speaker");
        assertTrue(mPlayers.get(1).isReallyPlaying());
        assertTrue(speakerOn());
        // Past the 300 ms sound, the player reaches END and the speaker is turned back off.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(1).getState());
        assertFalse(speakerOn());
        // The audio-only types never vibrated.
        assertNull(vibration());

        // The combined type turns the speaker on at once; after the looper idles it vibrates 100
        // ms, with vibrate_time unset in this test.
        answer(CallList.State.DIALING, "vibrate_audio_speaker");
        assertTrue(speakerOn());
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new long[] {0, 100}, vibration());
    }

    @Test
    public void answeredIncomingCallOrUnknownTypeGivesNoAlert() {
        // Vibrate gives nothing for an answered incoming call, and the unknown type "flash" gives
        // nothing for an outgoing one.
        answer(CallList.State.INCOMING, "vibrate");
        answer(CallList.State.DIALING, "flash");
        ShadowLooper.idleMainLooper();
        assertNull(vibration());
        assertTrue(mPlayers.isEmpty());
    }

    @Test
    public void moduleAppSeesTheModuleActive() {
        // The module's own package was loaded in setUp, so the module shows as active with version
        // 1.0.1 and the settings screen opens with no setup dialog.
        assertTrue(new SetupHelper().isModuleEnabled());
        assertEquals("1.0.1", new SetupHelper().getCallnectVersion());
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void systemProcessLogsTheVersion() throws Throwable {
        // Loading the system package "android" writes only the version line.
        load("android");
        assertEquals(List.of("Callnect: Version 1.0.1"), xposedLog());
    }

    @Test
    public void loggingLevelShowsAddsOrSilencesLines() {
        // The default level logs just the answer; verbose adds the action line; off logs nothing.
        answer(CallList.State.DIALING, "vibrate");
        assertEquals(List.of("Callnect: Outgoing call answered."), xposedLog());

        ShadowLog.clear();
        mSettings.edit().putString("logging_level", "verbose").commit();
        answer(CallList.State.DIALING, "vibrate");
        assertEquals(List.of("Callnect: Outgoing call answered.", "Callnect: Vibrating."), xposedLog());

        ShadowLog.clear();
        mSettings.edit().putString("logging_level", "off").commit();
        answer(CallList.State.DIALING, "vibrate");
        assertTrue(xposedLog().isEmpty());
    }
}
