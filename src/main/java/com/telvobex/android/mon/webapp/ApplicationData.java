/*
 * Holds fixed server base addresses for a test setup and a live setup. It also provides a QR-code
 * authorization switch that always returns true, and a lookup of the device's Android ID.
 */
package com.telvobex.android.mon.webapp;

import android.provider.Settings;

public final class ApplicationData {
    public static final String TEST_SOUND_SERVER_URL = "//192.168.254.77/jsndcmp/sound/";
    public static final String TEST_CELA_URL = "https://192.168.254.26/lmservice/rest/v2/";

    public static final String LIVE_SOUND_SERVER_URL = "//sound.vendor.example/jsndcmp/sound/";
    public static final String LIVE_CELA_URL = "https://services.vendor.example/lmservice/rest/v2/";

    public static boolean qrCodeAuthorizationEnabled() {
        return true;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the context from BaseApplication.getContext(), so
     * that call must already return a usable context.
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(BaseApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
