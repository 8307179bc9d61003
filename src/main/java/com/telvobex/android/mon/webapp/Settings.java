/*
 * Wraps the app's SharedPreferences as a process-wide singleton, with typed getters and setters
 * for a few stored values: the last user UUID, a stored version code, a downloaded flag, the push
 * token and the push service name. Each setter writes through an editor with apply(), so the new
 * value is visible in memory at once while the disk write runs in the background. Only the push
 * token and push service setters notify the registered PropertyChangeListeners, naming the
 * property with NAME_PUSH_TOKEN or NAME_PUSH_SERVICE.
 */
package com.telvobex.android.mon.webapp;

import android.content.SharedPreferences;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public final class Settings {

    public static final String KEY_LAST_ONLINE_USER_UUID = "com.telvobex.android.mon.webapp.KEY_LAST_ONLINE_USER_UUID";

    private static final String KEY_VERSION_CODE = "com.telvobex.android.mon.webapp.MONESettings.KEY_VERSION_CODE";
    private static final String KEY_MONE_DOWNLOADED = "com.telvobex.android.mon.webapp.MONESettings.KEY_MONE_DOWNLOADED";
    private static final String KEY_PUSH_TOKEN = "com.telvobex.android.mon.webapp.MONESettings.KEY_PUSH_TOKEN";
    private static final String KEY_PUSH_SERVICE = "com.telvobex.android.mon.webapp.MONESettings.KEY_PUSH_SERVICE";

    /**
     * Property names carried in each PropertyChangeEvent, so one listener can tell a token change
     * from a service change.
     */
    public static final String NAME_PUSH_TOKEN = "PUSH_TOKEN";
    public static final String NAME_PUSH_SERVICE = "PUSH_SERVICE";

    private List<PropertyChangeListener> listeners;
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to an object still under construction.
     */
    public static volatile Settings instance;

    private Settings() {
        listeners = new ArrayList<>();

        instance = this;
    }

    /**
     * Creates the instance lazily; the outer check keeps later calls lock-free, and the second
     * check inside the lock stops two racing threads from each building one.
     */
    public static Settings getInstance() {
        if (null == instance) {
            synchronized (Settings.class) {
                if (null == instance) {
                    instance = new Settings();
                }
            }
        }
        return instance;
    }

    private int getInt(final String key, final int def) {
        return BaseApplication.getPreferences().getInt(key, def);
    }

    private void setInt(final String key, final int value) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private String getString(final String key, final String def) {
        return BaseApplication.getPreferences().getString(key, def);
    }

    private void setString(final String key, final String value) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The Boolean default is unboxed for SharedPreferences.getBoolean, and the primitive result is
     * boxed back.
     */
    private Boolean getBoolean(final String key, final Boolean def) {
        return BaseApplication.getPreferences().getBoolean(key, def);
    }

    private void setBoolean(final String key, final Boolean value) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Returns 0 when no version code has been stored yet.
     */
    int getVersionCode() {
        return getInt(KEY_VERSION_CODE, 0);
    }

    void setVersionCode(final int versionCode) {
        setInt(KEY_VERSION_CODE, versionCode);
    }

    public Boolean getMoneDownloaded() {
        return getBoolean(KEY_MONE_DOWNLOADED, false);
    }

    public void setMoneDownloaded(final Boolean moneDownloaded) {
        setBoolean(KEY_MONE_DOWNLOADED, moneDownloaded);
    }

    /**
     * Null until a token has been stored.
     */
    public String getPushToken() {
        return getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(final String pushToken) {
        // The old value is read before the write so the event can carry both values. After apply()
        // the in-memory value is already updated, so getPushToken returns the stored value.
        // Listeners are called even when nothing changed: setting "abc" twice gives a second event
        // whose old and new values are both "abc".
        final String previousToken = getPushToken();
        setString(KEY_PUSH_TOKEN, pushToken);
        notifyListeners(this, NAME_PUSH_TOKEN, previousToken, getPushToken());
    }

    public String getLastUserUUID() {
        return getString(KEY_LAST_ONLINE_USER_UUID, null);
    }

    public void setLastUserUUID(final String userUUID) {
        setString(KEY_LAST_ONLINE_USER_UUID, userUUID);
    }

    public String getPushServiceName() {
        return getString(KEY_PUSH_SERVICE, null);
    }

    public void setPushServiceName(final String pushServiceName) {
        final String oldServiceName = getPushServiceName();
        setString(KEY_PUSH_SERVICE, pushServiceName);
        notifyListeners(this, NAME_PUSH_SERVICE, oldServiceName, getPushServiceName());
    }

    /**
     * Listeners run synchronously in registration order, over a copy of the list, so a callback
     * may add or remove listeners.
     */
    private void notifyListeners(Object object, String property, String oldValue, String newValue) {
        for (PropertyChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    /**
     * A listener already in the list (by equals) is not added again, so each one is notified once
     * per change.
     */
    public void addChangeListener(PropertyChangeListener newListener) {
        if (!listeners.contains(newListener)) {
            listeners.add(newListener);
        }
    }

    public void removeChangeListener(PropertyChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
