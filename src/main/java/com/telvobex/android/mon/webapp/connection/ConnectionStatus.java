/*
 * Enumerates connectivity states: not yet determined, connected, or without connection.
 */
package com.telvobex.android.mon.webapp.connection;

public enum ConnectionStatus {
    UNDETERMINED, OK, NO_CONNECTION
}
