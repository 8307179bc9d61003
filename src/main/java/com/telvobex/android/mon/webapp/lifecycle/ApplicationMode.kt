/*
 * Holds four independent boolean flags describing the application's current state.
 */
package com.telvobex.android.mon.webapp.lifecycle

data class ApplicationMode(
    var locked: Boolean,
    var online: Boolean,
    var logged_in: Boolean,
    var active: Boolean,
)
