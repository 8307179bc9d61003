package com.telvobex.android.mon.webapp.moneapi.modules

import android.util.Log

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.lifecycle.ApplicationMode
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIJSHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIModule
import com.telvobex.android.mon.webapp.moneapi.modules.lifecycle.GetApplicationMode
import com.telvobex.android.mon.webapp.moneapi.modules.lifecycle.NotifyUserIdle

import events.ActionNotificationEvent
import events.ApplicationModeChangedEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implementation of the MONE API lifecycle.
 *
 * Subscribed Events:
 * - [ActionNotificationEvent]
 * - [ApplicationModeChangedEvent]
 *
 * Handler functions:
 * - [GetApplicationMode]
 * - [NotifyUserIdle]
 *
 * @param bridge Is the bridge to call js functions with.
 *
 * @constructor Creates a module for the MONE-API.
 */
class LifecycleModule(override val bridge: WebViewJavascriptBridge) : MONEAPIModule, MONEAPIJSHandler {

    companion object {
        val TAG: String = LifecycleModule::class.java.simpleName
    }
    override val name: String
        get() = Javascript.Module.lifecycle
    /**
     * These handlers take no constructor arguments, so they hold no reference to this module or to
     * an activity.
     */
    override val handlers: Collection<MONEAPIHandler> by lazy {
        setOf(
            GetApplicationMode(),
            NotifyUserIdle()
        )
    }

    init {
        // Register on the EventBus to track application mode changes
        BaseApplication.instance.eventBus.register(this)
    }

    override fun getJavascript() =
        JSCode.load(Javascript.File.lifecycle)

    /**
     * Calls `Lifecycle_onApplicationModeChanged` on the webapp when the application mode changes.
     *
     * @param event The event with the previous and the new [ApplicationMode].
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onApplicationModeChanged(event: ApplicationModeChangedEvent) {
        // The previous mode goes out as a nested map under "previous", giving {locked, online,
        // logged_in, active, previous: {locked, online, logged_in, active}, timestamp}.
        val previous = mapOf(
            Key.locked to event.previousApplicationMode.locked,
            Key.online to event.previousApplicationMode.online,
            Key.logged_in to event.previousApplicationMode.logged_in,
            Key.active to event.previousApplicationMode.active
        )
        // The timestamp is wall-clock milliseconds since the epoch, read when this ASYNC handler
        // runs, so it can trail the actual mode change.
        val current = mapOf(
            Key.locked to event.newApplicationMode.locked,
            Key.online to event.newApplicationMode.online,
            Key.logged_in to event.newApplicationMode.logged_in,
            Key.active to event.newApplicationMode.active,
            Key.previous to previous,
            Key.timestamp to System.currentTimeMillis()
        )

        Log.d(TAG, "Application mode is changed, previous = ${event.previousApplicationMode}, "
                + "current = ${event.newApplicationMode}")
        // Calls the strongly held bridge directly, with no null check like the weak-reference
        // lookups in HandsFreePlayerModule.
        bridge.callHandler(Javascript.Handler.Lifecycle.onApplicationModeChanged, current)
    }

    /**
     * Calls `Lifecycle_onActionNotification` on the webapp with the notification action of the [event].
     *
     * @param event The event carrying the notification action.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onActionNotification(event: ActionNotificationEvent) {
        // The payload shape is whatever toDictionary builds; this module adds no keys of its own.
        val dict = event.notificationAction.toDictionary()
        Log.d(TAG, "Action Notification called")
        bridge.callHandler(Javascript.Handler.Lifecycle.onActionNotification, dict)
    }

    /**
     * These values are the field names the webapp reads. Changing a value changes the payload,
     * while the Kotlin constant names can be renamed freely.
     */
    private object Key {
        const val locked = "locked"
        const val online = "online"
        const val logged_in = "logged_in"
        const val active = "active"
        const val previous = "previous"
        const val timestamp = "timestamp"
    }
}
