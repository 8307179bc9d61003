/*
 * Merges foreground status, presence of stored user data and connection health into one
 * ApplicationMode snapshot, and posts every accepted transition on the application event bus.
 * Observers set up in init each pass only their own flag, and null arguments keep the other flags
 * from the current snapshot. Each change saves the old snapshot, replaces it, then posts an event
 * carrying both.
 */
package com.telvobex.android.mon.webapp.lifecycle

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.storage.AppDatabase

import events.ApplicationModeChangedEvent

object MoneLifecycleService : LifecycleObserver {
    /**
     * Keeps the snapshot replaced by the latest accepted change, so the posted event can report
     * the state before and after.
     */
    private var previousApplicationMode = ApplicationMode(false, false, false, true)

    @get:Synchronized
    var currentApplicationMode = ApplicationMode(false, false, false, true)
        private set

    init {
        // Updating application active status
        BaseApplication.instance.appStatus.observeForever { status ->
            changeApplicationMode(active = status == BaseApplication.AppStatus.FOREGROUND)
        }
        // Updating logged in
        AppDatabase.getAppDatabase().currentUserData.observe(ProcessLifecycleOwner.get()) { userData ->
            changeApplicationMode(logged_in = userData != null)
        }
        // Updating online status
        SessionKeeper.connectionStatus.observe(ProcessLifecycleOwner.get()) { status ->
            changeApplicationMode(online = status == ConnectionStatus.OK)
        }
    }

    @get:Synchronized
    val isApplicationForeground: Boolean
        get() = currentApplicationMode.active

    // Null arguments keep the current value of that flag
    @Synchronized
    fun changeApplicationMode(
        locked: Boolean? = null,
        online: Boolean? = null,
        logged_in: Boolean? = null,
        active: Boolean? = null,
        onlyIfNew: Boolean = true
    ) {
        val newMode = ApplicationMode(
            locked = locked ?: currentApplicationMode.locked,
            online = online ?: currentApplicationMode.online,
            logged_in = logged_in ?: currentApplicationMode.logged_in,
            active = active ?: currentApplicationMode.active
        )
        // Example: if online is already true and the observer passes online=true, newMode equals
        // the current mode by data-class equality, so nothing is posted; onlyIfNew=false posts an
        // event anyway.
        if (onlyIfNew && newMode == currentApplicationMode)
            return
        // The old mode must be saved before current is overwritten, otherwise both would hold the
        // new mode.
        previousApplicationMode = currentApplicationMode
        currentApplicationMode = newMode
        send()
    }

    @Synchronized
    private fun send() {
        BaseApplication.instance.eventBus.post(ApplicationModeChangedEvent(previousApplicationMode, currentApplicationMode))
    }
}
