/*
 * Exposes the permission string for receiving ADM messages as a constant.
 */
package com.telvobex.android.mon.webapp;

public final class Manifest {
    public static final class permission {
        public static final String RECEIVE_ADM_MESSAGE = "com.telvobex.android.mon.webapp.tl.permission.RECEIVE_ADM_MESSAGE";
    }
}
