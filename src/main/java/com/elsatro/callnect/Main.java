/*
 * Hooks the phone app's in-call screen so that an outgoing call gives a short alert the moment it
 * is answered, and makes the module's own app report that the module is active. In the two listed
 * dialer packages, a hook on InCallPresenter.setUp stores the Context and clears the remembered
 * call state. A hook on getPotentialStateFromCallList then compares each new state with the
 * previous one. A change from OUTGOING to INCALL, with an active call, calls alertCallConnected,
 * which reads the alert preferences and vibrates, plays a sound, or both. The two hooks share the
 * static mContext and mPreviousCallState, so setUp must have run before any alert can use the
 * Context.
 */
package com.elsatro.callnect;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main implements IXposedHookLoadPackage {

    // Consts
    public static final String VERSION = "1.0.1";
    /**
     * Used both to open the shared preferences through XSharedPreferences and as the package part
     * of the sound resource URI, so it has to be the module app's real package name.
     */
    public static final String MODULE_PACKAGE_NAME = "com.elsatro.callnect";
    public static final String SETTING_ALERT_TYPE = "alert_type";
    public static final String SETTING_ALERT_TYPE_DEFAULT = "vibrate";
    /**
     * Milliseconds of vibration. It becomes the "on" part of the vibrator pattern, so 100 gives
     * one 100 ms buzz.
     */
    public static final int SETTING_VIBRATE_TIME_DEFAULT = 100;
    public static final String SETTING_VIBRATE_TIME = "vibrate_time";
    private static final String TAG = "Callnect: ";
    // In-call UI class names.
    private static final String CLASS_CALL_LIST = "com.android.incallui.CallList";
    private static final String CLASS_IN_CALL_PRESENTER = "com.android.incallui.InCallPresenter";
    /**
     * A nested enum is loaded by its binary name with '$', giving InCallPresenter$InCallState.
     */
    private static final String ENUM_IN_CALL_STATE = CLASS_IN_CALL_PRESENTER + "$InCallState";

    // Dialer packages to hook.
    public static final List<String> PACKAGE_NAMES = new ArrayList<String>(
            Arrays.asList("com.google.android.dialer", "com.android.dialer")
    );

    // Private
    private static Object mPreviousCallState;
    /**
     * Holds the dialer's Context from the setUp hook. It stays null until then, and both
     * audioPlayer and vibrate call it.
     */
    private static Context mContext;
    /**
     * Only assigned when a dialer package loads, which is the only place the call hooks that reach
     * alertCallConnected are installed.
     */
    XSharedPreferences m_prefs;


    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {

        // Packages outside the dialer list only get the module-app hooks or the version log line,
        // and then return before any call hooks are set.
        if (!PACKAGE_NAMES.contains(lpparam.packageName)) {
            if (lpparam.packageName.equals(MODULE_PACKAGE_NAME)) {
                hookCallnectClasses(lpparam);
            } else if (lpparam.packageName.equals("android")){
                LogHelper.defaultLog("Version " + VERSION);
            }
            return;
        }

        // Built once for each dialer load. alertCallConnected reloads it before every alert, so
        // settings changed in the module app apply without restarting the dialer.
        m_prefs = new XSharedPreferences(MODULE_PACKAGE_NAME);

        hookCallUI(lpparam);
    }

    /**
     * Plays the module's bundled sound through the dialer's Context. With viaSpeaker, the
     * speakerphone is switched on for the length of the clip and off again when it ends.
     */
    public void audioPlayer(boolean viaSpeaker){
        final AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        LogHelper.debugLog("Setting mediaplayer data source.");
        int soundResource = R.raw.pre_boot03;

        // Data source and prepare errors are logged rather than thrown, so the hooked dialer
        // method still returns normally.
        try {
            // An android.resource URI names the package and the numeric resource id, which lets
            // the dialer's Context open a raw file that lives in the module's APK.
            Uri uri = Uri.parse("android.resource://"+ MODULE_PACKAGE_NAME +"/" + soundResource);
            mp.setDataSource(mContext, uri);
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
        if (viaSpeaker) {
            LogHelper.debugLog("Attempting speaker on.");
            audioManager.setSpeakerphoneOn(true);
            LogHelper.debugLog("Successful speaker on.");
        }

        LogHelper.debugLog("Preparing mediaplayer.");
        try {
            mp.prepare();
        } catch (Throwable t) {
            XposedBridge.log(t);
        }

        mp.start();

        // The completion listener is the only place the player is stopped and released and the
        // speakerphone is switched off.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(viaSpeaker) {
                    LogHelper.debugLog("Attempting speaker off.");
                    audioManager.setSpeakerphoneOn(false);
                    LogHelper.debugLog("Successful speaker off.");
                }
                LogHelper.debugLog("Mediaplayer playback complete.");
                mp.stop();
                mp.release();
            }
        });

    }

    private static void vibrate(int vibrate_time) {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null){
            // The pattern waits 0 ms and then vibrates for vibrate_time ms. A repeat index of -1
            // plays it once.
            long[] pattern = { 0, vibrate_time };
            vibrator.vibrate(pattern, -1);
        }
    }

    // Let the module's own app see that the module is active.
    private void hookCallnectClasses(XC_LoadPackage.LoadPackageParam lpparam) {
        // Send true when pinged
        XposedHelpers.findAndHookMethod("com.elsatro.callnect.SetupHelper", lpparam.classLoader, "isModuleEnabled", XC_MethodReplacement.returnConstant(true));
        // Inside the module's own app these hooks replace SetupHelper's stubs, so isModuleEnabled
        // returns true and getCallnectVersion returns this class's VERSION. SetupHelper reads
        // those results to tell whether the module is loaded.
        XposedHelpers.findAndHookMethod("com.elsatro.callnect.SetupHelper", lpparam.classLoader, "getCallnectVersion", XC_MethodReplacement.returnConstant(VERSION));
    }

    private void hookCallUI(XC_LoadPackage.LoadPackageParam lpparam) {
        boolean callUIHooked = false;

        // Both supported ranges call the same tryCallUIHook. If it throws, the success log and the
        // flag are skipped and the exception leaves handleLoadPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LogHelper.defaultLog("Attempting 21to23 CallUIHook");
            tryCallUIHook(lpparam);
            LogHelper.defaultLog("Successful 21to23 CallUIHook");
            callUIHooked = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogHelper.defaultLog("Attempting 19to20 CallUIHook");
            tryCallUIHook(lpparam);
            LogHelper.defaultLog("Successful 19to20 CallUIHook");
            callUIHooked = true;
        }

        if (!callUIHooked) {
            XposedBridge.log(TAG + "Unsupported Android version trying to hook CallUI.");
        }
    }

    private void tryCallUIHook(XC_LoadPackage.LoadPackageParam lpparam) {

        final Class<?> classInCallPresenter = XposedHelpers.findClass(CLASS_IN_CALL_PRESENTER, lpparam.classLoader);
        // The Enum-typed Class is needed so Enum.valueOf can look up the INCALL and OUTGOING
        // constants by name.
        final Class<? extends Enum> enumInCallState = (Class<? extends Enum>) XposedHelpers.findClass(ENUM_IN_CALL_STATE, lpparam.classLoader);

        // hookAllMethods covers every overload of setUp. Each overload is expected to take the
        // Context as its first argument.
        XposedBridge.hookAllMethods(classInCallPresenter, "setUp", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                // Grab context and reset call state.
                mContext = (Context) param.args[0];
                // Clearing the state keeps a new presenter session from matching against an
                // OUTGOING left over from an earlier one.
                mPreviousCallState = null;
            }
        });

        // The after-hook sees the state the dialer computed from the CallList argument, through
        // param.getResult().
        XposedHelpers.findAndHookMethod(classInCallPresenter, "getPotentialStateFromCallList", CLASS_CALL_LIST, new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                // handle the call state change. Most of the magic resides here.
                handleCallStateChanged(param, enumInCallState);
            }
        });
    }

    /**
     * Enum constants are singletons, so comparing with == works. Example: OUTGOING then INCALL
     * with an active call triggers the alert. INCOMING then INCALL does not, and neither does a
     * repeated INCALL, because the previous state is overwritten on every call.
     */
    private void handleCallStateChanged(XC_MethodHook.MethodHookParam param, Class<? extends Enum> enumInCallState) {
        Object state = param.getResult();
        if (state == Enum.valueOf(enumInCallState, "INCALL")) {
            // Called on the CallList passed to the hooked method. A null result means no call is
            // active, so nothing fires.
            Object activeCall = XposedHelpers.callMethod(param.args[0], "getActiveCall");

            if (activeCall != null) {
                // There is an active call.
                // If previous call was outgoing.
                // We hook the previous call state here in order to differentiate between
                // outgoing and incoming calls.
                boolean activeOutgoing = (mPreviousCallState == Enum.valueOf(enumInCallState, "OUTGOING"));
                
                if (activeOutgoing) {
                    LogHelper.defaultLog("Outgoing call answered.");

                    alertCallConnected();
                }
            }
        }
        // update previous call state.
        mPreviousCallState = state;
    }

    private void alertCallConnected() {
        m_prefs.reload();

        String pref_type = m_prefs.getString(SETTING_ALERT_TYPE, SETTING_ALERT_TYPE_DEFAULT);

        if (pref_type.equals("vibrate")) {
            LogHelper.debugLog("Vibrating.");
            // The vibration time must be stored as an int preference.
            int vibrate_time = m_prefs.getInt(SETTING_VIBRATE_TIME, SETTING_VIBRATE_TIME_DEFAULT);
            vibrate(vibrate_time);
        } else if (pref_type.equals("audio_earpiece")) {
            LogHelper.debugLog("Audio through earpiece.");
            audioPlayer(false);
        } else if (pref_type.equals("audio_speaker")) {
            LogHelper.debugLog("Audio through speaker.");
            audioPlayer(true);
        } else if (pref_type.equals("vibrate_audio_speaker")) {
            LogHelper.debugLog("Vibrating and audio through speaker.");
            final int vibrate_time = m_prefs.getInt(SETTING_VIBRATE_TIME, SETTING_VIBRATE_TIME_DEFAULT);
            // A Handler built without arguments uses the calling thread's Looper. With a delay of
            // 0, the vibration runs once the current message finishes, after audioPlayer has
            // started playback.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vibrate(vibrate_time);
                }
            }, 0);
            audioPlayer(true);
        }
    }
}
