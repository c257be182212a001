package com.elsatro.callnect;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

// A text field that stores its value as an int, since Main reads the vibrate time with getInt.
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(Main.SETTING_VIBRATE_TIME_DEFAULT));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
