/*
 * Compile-time build settings: client name, sender id, test and notification flags, and an app
 * token string.
 */
package com.telvobex.android.mon.webapp.target;

public class AppTarget {
    public static final String clientName = "Android TL WebApp";

    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public static final boolean isTestApp = false;
    public static final boolean areNotificationsSupported = true;

    public static final String stickeAppToken = "TL_WEB_APP";
}
