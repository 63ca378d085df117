/*
 * Loads the NFC-warning and hide-codes flags from SharedPreferencesHelper into static fields when
 * the process starts. updateSettings reloads them on demand and notifies registered listeners. The
 * static listener list is shared by every component, so each listener must remove itself when
 * done.
 */
package com.mividex.es_authenticator;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static boolean isHideCodes;
    public static boolean isNeedNFCWarn;
    /**
     * add ignores null and duplicate listeners, so each one is called at most once per update.
     */
    private static List<SettingsChangeListener> settingsChangeListeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        SharedPreferencesHelper mSharedPreferencesHelper = new SharedPreferencesHelper(this);
        isNeedNFCWarn = mSharedPreferencesHelper.getNFCWarnState();
        isHideCodes = mSharedPreferencesHelper.getHideCodeState();
    }

    public static void addSettingsChangeListener(SettingsChangeListener l) {
        if (l != null && !settingsChangeListeners.contains(l)) {
            settingsChangeListeners.add(l);
        }
    }

    public static void removeSettingsChangeListener(SettingsChangeListener l) {
        if (l != null) {
            settingsChangeListeners.remove(l);
        }
    }

    /**
     * Rereads both flags, then calls each listener synchronously on the caller's thread, in
     * registration order.
     */
    public void updateSettings() {
        SharedPreferencesHelper mSharedPreferencesHelper = new SharedPreferencesHelper(this);
        isNeedNFCWarn = mSharedPreferencesHelper.getNFCWarnState();
        isHideCodes = mSharedPreferencesHelper.getHideCodeState();

        for (SettingsChangeListener l : settingsChangeListeners) {
            if (l != null) {
                l.onSettingsChange();
            }
        }
    }

    public interface SettingsChangeListener {
        void onSettingsChange();
    }
}
