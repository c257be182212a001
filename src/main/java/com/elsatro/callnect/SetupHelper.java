/*
 * Runs in the module's own app to find out whether the Xposed module is active and, if it is not,
 * shows a dialog for the first requirement that fails. isModuleEnabled and getCallnectVersion
 * return false and "0" unless Main's hooks replace them in this process. So a version mismatch
 * means the hooks are missing or come from a different build. On a mismatch or on first launch,
 * handleSetup walks a chain of checks, from loaded-version down to root. It keeps the deepest
 * failure, shows the matching dialog, then clears the preferences and records that the first
 * launch is done. Every dialog's buttons and cancel action close the Activity. The service and
 * Xposed-running dialogs first open a section of the Xposed installer.
 */
package com.elsatro.callnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.File;

public class SetupHelper {

    private Context mContext;
    /**
     * Holds the deepest requirement that failed. SETUP_FAILURE_NONE (0) means nothing failed, so
     * no dialog is shown.
     */
    private int mSetupFailureStep = 0;

    private final int SETUP_FAILURE_NONE = 0;
    private final int SETUP_FAILURE_SERVICE = 1;
    private final int SETUP_FAILURE_VERSION = 2;
    private final int SETUP_FAILURE_XPOSED_RUNNING = 3;
    private final int SETUP_FAILURE_XPOSED_INSTALL = 4;
    private final int SETUP_FAILURE_ROOT = 5;


    public void handleSetup(Context context) {
        mContext = context;
        // World-readable mode and the "<package>_preferences" name let XSharedPreferences in the
        // dialer process read the same file. The Context is later cast to Activity, so it must be
        // one.
        SharedPreferences prefs = mContext.getSharedPreferences(Main.MODULE_PACKAGE_NAME + "_preferences", Context.MODE_WORLD_READABLE);
        boolean firstRun = prefs.getBoolean("first_launch", true);

        // Each check runs only when the one before it failed. Example: with no hooks, the version
        // "0" differs from VERSION, so the step is VERSION. isModuleEnabled is false, so it
        // becomes SERVICE. If an XposedBridge.jar file exists, the chain stops and the service
        // dialog is shown. If the version matches and it is only the first run, the step stays
        // NONE and only the preferences are reset.
        if (!getCallnectVersion().equals(Main.VERSION) || firstRun) {
            // Test step by step all of our requirements.
            if (!getCallnectVersion().equals(Main.VERSION)) {
                mSetupFailureStep = SETUP_FAILURE_VERSION;
                if (!isModuleEnabled()) {
                    mSetupFailureStep = SETUP_FAILURE_SERVICE;
                    if (!isXposedRunning()) {
                        mSetupFailureStep = SETUP_FAILURE_XPOSED_RUNNING;
                        if (!isXposedInstalled()) {
                            mSetupFailureStep = SETUP_FAILURE_XPOSED_INSTALL;
                            // Reached only when Xposed is neither running nor installed.
                            if (!RootHelper.isDeviceRooted()) {
                                mSetupFailureStep = SETUP_FAILURE_ROOT;
                            }
                        }
                    }
                }
            }

            if (mSetupFailureStep != SETUP_FAILURE_NONE) {
                if (mSetupFailureStep == SETUP_FAILURE_SERVICE) {
                    handleServiceFailure();
                } else if (mSetupFailureStep == SETUP_FAILURE_VERSION) {
                    handleVersionFailure();
                } else if (mSetupFailureStep == SETUP_FAILURE_XPOSED_RUNNING) {
                    handleXposedRunningFailure();
                } else if (mSetupFailureStep == SETUP_FAILURE_XPOSED_INSTALL) {
                    handleXposedInstalledFailure();
                } else if (mSetupFailureStep == SETUP_FAILURE_ROOT) {
                    handleRootFailure();
                }
            }

            // Clear settings and set the first_launch flag to false.
            SharedPreferences.Editor editor = prefs.edit();
            // Every stored preference, alert settings included, is removed before first_launch is
            // written as false. This happens on each launch where the version check fails.
            editor.clear();
            editor.putBoolean("first_launch", false);
            editor.apply();
        }
    }

    public boolean isModuleEnabled() {
        // Main's hook returns true here when the module is loaded into this app.
        return false;
    }

    public String getCallnectVersion() {
        // Matches Main.VERSION only when Main's hook supplies the value.
        return "0";
    }

    private boolean isXposedRunning() {
        boolean firstPlace = new File("/data/data/de.robv.android.xposed.installer/bin/XposedBridge.jar").exists();
        boolean secondPlace = new File("system/framework/XposedBridge.jar").exists();
        // True when XposedBridge.jar is found at either path.
        return firstPlace || secondPlace;
    }

    private boolean isXposedInstalled() {
        PackageManager packageManager = mContext.getPackageManager();

        boolean installed = true;

        try {
            // getPackageInfo throws NameNotFoundException when the installer package is absent,
            // which is what turns the result to false.
            packageManager.getPackageInfo("de.robv.android.xposed.installer", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException error) {
            installed = false;
        }

        return installed;
    }

    private boolean launchXposedModules() {
        // Opens the installer's "modules" section, where the module can be enabled.
        return launchXposedFramework(true);
    }

    /**
     * Returns false when the installer has no launch intent. Otherwise it tries to open the
     * requested section through the OPEN_SECTION action. If starting that throws, it falls back to
     * the installer's main launch intent, and in both of those cases it returns true.
     */
    private boolean launchXposedFramework(boolean isModules) {
        Intent LaunchIntent = null;

        try {
            LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage("de.robv.android.xposed.installer");
            if (LaunchIntent == null) {
                return false;
            }

            Intent intent = new Intent("de.robv.android.xposed.installer.OPEN_SECTION");
            intent.setPackage("de.robv.android.xposed.installer");

            if (isModules) {
                intent.putExtra("section", "modules");
            } else {
                intent.putExtra("section", "install");
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(intent);

        } catch (Exception e) {
            if (LaunchIntent == null) {
                return false;
            }
            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mContext.startActivity(LaunchIntent);

        }

        return true;
    }

    private void handleRootFailure() {
        // The link is placed into the format string and rendered as HTML. The movement method is
        // set on the dialog's message view after show(), because that view can only be found once
        // the dialog is showing, and it makes the link clickable.
        String errorFormat = mContext.getResources().getString(R.string.welcome_banner_problem_root);
        String link = mContext.getResources().getString(R.string.welcome_banner_problem_root_link);
        String errorText = String.format(errorFormat, link);

        TextView tv = (TextView) new AlertDialog.Builder(mContext)
                .setMessage(Html.fromHtml(errorText))
                .setNeutralButton("EXIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).finish();
                    }
                })
                .show().findViewById(android.R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void handleXposedInstalledFailure() {
        // Builds the message the same way as the root dialog, with its own text and link, and
        // makes the link clickable after show().
        String errorFormat = mContext.getResources().getString(R.string.welcome_banner_problem_xposed_installed);
        String link = mContext.getResources().getString(R.string.welcome_banner_problem_xposed_installed_link);
        String errorText = String.format(errorFormat, link);

        TextView tv = (TextView) new AlertDialog.Builder(mContext)
                .setMessage(Html.fromHtml(errorText))
                .setNeutralButton("EXIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).finish();
                    }
                })
                .show().findViewById(android.R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void handleXposedRunningFailure() {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.welcome_banner_problem_xposed_running)
                .setNeutralButton("FIX IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the installer's "install" section before closing the Activity.
                        launchXposedFramework(false);
                        ((Activity) mContext).finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).finish();
                    }
                })
                .show();
    }

    /**
     * Both the button and cancelling only close the Activity.
     */
    private void handleVersionFailure() {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.welcome_banner_problem_version)
                .setNeutralButton("FIX IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) mContext).finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).finish();
                    }
                })
                .show();
    }

    private void handleServiceFailure() {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.welcome_banner_problem_service)
                .setNeutralButton("FIX IT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the installer's modules list so the module can be enabled, then
                        // closes the Activity.
                        launchXposedModules();
                        ((Activity) mContext).finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).finish();
                    }
                })
                .show();
    }
}
