/*
 * The flags and strings here are static final compile-time constants, so javac inlines them into
 * readers and any change needs those readers rebuilt.
 */
package com.telvobex.android.mon.webapp.target;

/**
 * Defines app-specific constants and configuration.
 */
public class Target {

    public static final boolean areNotificationsSupported = true;

    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public static final String stickeAppToken = "TL_WEB_APP";

    public static final boolean isTestApp = false;

}
