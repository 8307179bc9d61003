/*
 * Connects the web app's hands-free player to native code in both directions: calls coming from
 * JavaScript go to six handler objects, and native player events go back to JavaScript. The
 * constructor registers the instance on the application event bus. After that, each subscribed
 * method runs on an EventBus background thread, reads the bridge through a weak reference and
 * calls one named JavaScript handler. An event is dropped silently if that reference is empty.
 * Each handler receives this module, so it can reach the weakly held activity and bridge.
 */
package com.telvobex.android.mon.webapp.moneapi.modules

import android.app.Activity
import android.util.Log

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIJSHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIModule
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.ContinuePlayHandler
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.PausePlayHandler
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.PlaySoundHandler
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.StartMediaSessionHandler
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.StopMediaSessionHandler
import com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player.TrackProgressHandler

import events.HandsFreePlayerContinueEvent
import events.HandsFreePlayerPauseEvent
import events.HandsFreePlayerPlayNextEvent
import events.HandsFreePlayerPlayPreviousEvent
import events.HandsFreePlayerSoundFinishedEvent
import events.HandsFreePlayerSoundProgressEvent

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implementation of the hands free player MONE API.
 * Manages sending and receiving events related to the Hands-Free Player from the WebApp.
 *
 * Subscribed Events:
 * - [HandsFreePlayerPlayNextEvent]
 * - [HandsFreePlayerPlayPreviousEvent]
 * - [HandsFreePlayerPauseEvent]
 * - [HandsFreePlayerContinueEvent]
 * - [HandsFreePlayerSoundFinishedEvent]
 * - [HandsFreePlayerSoundProgressEvent]
 *
 * Handler functions:
 * - [StartMediaSessionHandler]
 * - [StopMediaSessionHandler]
 * - [PlaySoundHandler]
 * - [TrackProgressHandler]
 * - [PausePlayHandler]
 * - [ContinuePlayHandler]
 *
 * @param activity The activity for attaching function handlers to.
 * @param bridge The bridge for calling js functions to.
 */
class HandsFreePlayerModule(activity: Activity, override val bridge: WebViewJavascriptBridge) : MONEAPIModule, MONEAPIJSHandler {

    companion object {
        /**
         * Log tag for every event callback, taken from the class's simple name.
         */
        val TAG: String = HandsFreePlayerModule::class.java.simpleName
    }
    override val name = Javascript.Module.handsFreePlayer
    /**
     * Holds the activity only weakly, so get() can return null after the activity is collected,
     * and callers must check for that.
     */
    val weakActivity = WeakReference(activity)
    /**
     * Every event method below reads the bridge through this reference rather than through the
     * bridge property.
     */
    val weakBridge = WeakReference(bridge)

    /**
     * The set is built on first access to handlers, and that same instance is returned on every
     * later read; Kotlin's default lazy initialisation is synchronized.
     */
    override val handlers: Collection<MONEAPIHandler> by lazy {
        setOf(
            StartMediaSessionHandler(this),
            StopMediaSessionHandler(this),
            PlaySoundHandler(this),
            TrackProgressHandler(this),
            PausePlayHandler(this),
            ContinuePlayHandler(this)
        )
    }

    init {
        // Registration runs during construction, so only events posted afterwards reach the
        // subscribed methods; EventBus rejects a registered class that has no @Subscribe methods.
        BaseApplication.instance.eventBus.register(this)
    }

    /**
     * Returns the module's bundled script unchanged; unlike the platform module, no placeholder is
     * substituted.
     */
    override fun getJavascript() = JSCode.load(Javascript.File.handsFreePlayer)

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onSoundProgress(event: HandsFreePlayerSoundProgressEvent) {
        Log.d(TAG, "onSoundProgress called")
        // ASYNC mode delivers events on a background pool thread, never on the posting thread; the
        // early return drops the event when the bridge reference is empty.
        val bridge = weakBridge.get() ?: return
        // The payload has keys "url" and "progress" taken straight from the event, e.g. {"url":
        // event.url, "progress": event.progress}.
        bridge.callHandler(
            Javascript.Handler.HandsFreePlayer.onSoundProgress,
            mapOf("url" to event.url, "progress" to event.progress)
        )
    }

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onSoundFinished(event: HandsFreePlayerSoundFinishedEvent) {
        Log.d(TAG, "onSoundFinished called")
        val bridge = weakBridge.get() ?: return
        // Only the finished sound's url is sent, so the web app can tell which track ended.
        bridge.callHandler(Javascript.Handler.HandsFreePlayer.onSoundFinished, mapOf("url" to event.url))
    }

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onPlayNext(event: HandsFreePlayerPlayNextEvent) {
        Log.d(TAG, "onPlayNext called")
        val bridge = weakBridge.get() ?: return
        // The event carries nothing to forward, so the JavaScript handler is called with a null
        // payload.
        bridge.callHandler(Javascript.Handler.HandsFreePlayer.onPlayNext, null)
    }

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onPlayPrevious(event: HandsFreePlayerPlayPreviousEvent) {
        Log.d(TAG, "onPlayPrevious called")
        val bridge = weakBridge.get() ?: return
        bridge.callHandler(Javascript.Handler.HandsFreePlayer.onPlayPrevious, null)
    }

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onPause(event: HandsFreePlayerPauseEvent) {
        Log.d(TAG, "onPause called")
        val bridge = weakBridge.get() ?: return
        bridge.callHandler(Javascript.Handler.HandsFreePlayer.onPause, null)
    }

    /**
     * Notifies the webapp about the [event].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onContinue(event: HandsFreePlayerContinueEvent) {
        Log.d(TAG, "onContinue called")
        val bridge = weakBridge.get() ?: return
        bridge.callHandler(Javascript.Handler.HandsFreePlayer.onContinue, null)
    }
}
