/*
 * Starts hands-free media mode: it keeps the screen on by setting a window flag on the UI thread,
 * flushes the session tracker, logs an event through FAHelper, then makes the tracker include
 * inactive time; the base class then reports success.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player

import android.util.Log
import android.view.WindowManager

import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.moneapi.modules.HandsFreePlayerModule
import com.telvobex.android.mon.webapp.session.SessionTracker

/**
 * ### HandsFreePlayer start media session
 */
class StartMediaSessionHandler(module: HandsFreePlayerModule) :
        HandsFreePlayerHandler(module) {

    companion object {
        val TAG = "StartMediaSessionHandler"
    }

    override val name = Native.Handler.HandsFreePlayer.startMediaSession

    override fun processHandler(data: Any?) {
        Log.d(TAG, "HandsFreePlayer - {${name}}.processHandler")
        // Does nothing if the module or its activity has been collected; the window change itself
        // is posted to the UI thread.
        weakModule.get()?.let {
            it.weakActivity?.get()?.let {
                it.runOnUiThread({
                    // Both weak references are read again when the posted block runs, so an
                    // activity gone by then makes this a no-op.
                    weakModule.get()?.weakActivity?.get()?.window?.setFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                })
            }
        }
        SessionTracker.flush()
        @Suppress("DEPRECATION")
        FAHelper.logEvent(TAG, name)
        // Set after flush() and the event log, so the flush still runs with the previous setting.
        SessionTracker.includeInactiveTime = true
    }
}
