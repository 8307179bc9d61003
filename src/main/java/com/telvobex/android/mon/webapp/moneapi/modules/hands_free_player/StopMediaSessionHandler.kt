/*
 * Ends hands-free media mode, mirroring the start handler: it clears the keep-screen-on window
 * flag on the UI thread, flushes the session tracker and stops it from including inactive time,
 * logging no FAHelper event.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player

import android.util.Log
import android.view.WindowManager

import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.moneapi.modules.HandsFreePlayerModule
import com.telvobex.android.mon.webapp.session.SessionTracker

/**
 * ### HandsFreePlayer stop media session
 */
class StopMediaSessionHandler(module: HandsFreePlayerModule) :
        HandsFreePlayerHandler(module) {

    companion object {
        val TAG = "StopMediaSessionHandler"
    }

    override val name = Native.Handler.HandsFreePlayer.stopMediaSession

    override fun processHandler(data: Any?) {
        Log.d(TAG, "HandsFreePlayer - {${name}}.processHandler")
        weakModule.get()?.let {
            it.weakActivity?.get()?.let {
                it.runOnUiThread({
                    // References are resolved again when the block runs on the UI thread, so a
                    // closed activity makes this a no-op.
                    weakModule.get()?.weakActivity?.get()?.window?.clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                })
            }
        }
        SessionTracker.flush()

        // Reset only after the flush, so that flush runs while inactive time is still included.
        SessionTracker.includeInactiveTime = false
    }
}
