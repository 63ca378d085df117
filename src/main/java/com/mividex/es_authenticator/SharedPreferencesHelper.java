/*
 * Stores three boolean flags in one private SharedPreferences file, each through a save/get pair
 * built on shared getState and saveState helpers. A missing key reads as true for the NFC warning
 * and false for the other two.
 */
package com.mividex.es_authenticator;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    private SharedPreferences sp;
    private static final String KEY_NFC_WARN_STATE = "nfc_warn_state";
    private static final String KEY_HIDE_CODE_STATE = "hide_code_state";
    private static final String NAME = "user_operation";
    private static final String KEY_REQ_BTN_STATE = "req_btn_state";

    public SharedPreferencesHelper(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public void saveRequirePressState(boolean state) {
        saveState(KEY_REQ_BTN_STATE, state);
    }

    public boolean getRequirePressState() {
        return getState(KEY_REQ_BTN_STATE, false);
    }

    public void saveNFCWarnState(boolean isChecked) {
        saveState(KEY_NFC_WARN_STATE, isChecked);
    }

    public boolean getNFCWarnState() {
        return getState(KEY_NFC_WARN_STATE, true);
    }

    public void saveHideCodeState(boolean isChecked) {
        saveState(KEY_HIDE_CODE_STATE, isChecked);
    }

    public boolean getHideCodeState() {
        return getState(KEY_HIDE_CODE_STATE, false);
    }

    private boolean getState(String key, boolean defaultValue) {
        return sp.getBoolean(key, defaultValue);
    }

    private void saveState(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        sp.edit().putBoolean(key, value).apply();
    }
}
