/*
 * Handles the hands-free player pause-play call; processing only writes a debug log, after which
 * the inherited handler lambda passes a success result to any callback.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player

import android.util.Log

import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.moneapi.modules.HandsFreePlayerModule

/**
 * ### HandsFreePlayer Pause play
 */
class PausePlayHandler(module: HandsFreePlayerModule) :
        HandsFreePlayerHandler(module) {

    companion object {
        val TAG = "PausePlayHandler"
    }

    override val name = Native.Handler.HandsFreePlayer.pausePlay

    override fun processHandler(data: Any?) {
        Log.d(TAG, "HandsFreePlayer - {${name}}.processHandler")
    }
}
