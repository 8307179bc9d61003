/*
 * Keeps a connectivity check running for one user and publishes the result as LiveData.
 * startWithUser runs a check at once and then every five seconds; each check asks the REST client
 * for the server timestamp and, on success, copies REST cookies into the WebView and reports OK. A
 * drop from OK to NO_CONNECTION is held back sixty seconds and discarded if OK arrives first.
 * stop() shuts the scheduler down and clears updateTask, which makes late results of checks still
 * in flight be ignored.
 */
package com.telvobex.android.mon.webapp.connection

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.util.waitFor
import events.PasswordRequiredEvent
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object SessionKeeper {
    private val TAG = SessionKeeper::class.java.simpleName

    /**
     * Non-null only while the keeper runs; isStarted reads it, and the check callbacks consult
     * isStarted before acting.
     */
    private var updateTask: Runnable? = null
    private var repeater : ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set before a request is launched and cleared in both callbacks, so at most one timestamp
     * request is outstanding and ticks arriving meanwhile are skipped.
     */
    private var isConnecting = false
    private var debounceService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Null when no delayed commit is pending; setConnectionStatus relies on this to avoid
     * scheduling a second one.
     */
    private var debounceFuture : ScheduledFuture<*>? = null

    private const val UPDATE_PERIOD = 5L //секунды

    private const val DEBOUNCE_PERIOD = 60L //секунды

    private var currentUser : UserData? = null

    private val connectionStatusData = MutableLiveData<ConnectionStatus>()

    @JvmField val connectionStatus: LiveData<ConnectionStatus> = connectionStatusData

    val isStarted: Boolean
        get() = updateTask != null


    fun startWithUser(user: UserData) {
        Log.d(TAG, "Starting session keeper for $user...")
        if (isStarted) {
            Log.w(TAG, "Session keeper for $user is already started.")
            return
        }

        checkConnectionAndRunRepeater(user)

        Log.d(TAG, "Session keeper for $user is started.")
    }

    fun stop() {
        Log.d(TAG, "Stopping session keeper...")
        connectionStatusData.postValue(ConnectionStatus.UNDETERMINED)
        repeater.shutdown()
        // A pending NO_CONNECTION commit would overwrite UNDETERMINED after the stop.
        debounceFuture?.cancel(true)
        debounceFuture = null
        updateTask = null
        Log.d(TAG, "Session keeper is stopped.")
    }

    fun setConnectionStatus(status: ConnectionStatus){
        reportAnalyticsConnectionStatusChanged(status)

        // Example: status OK, NO_CONNECTION reported at 0 s, OK again at 30 s cancels the future,
        // so observers never see NO_CONNECTION; with no OK by 60 s the commit posts it.
        // NO_CONNECTION while the status is unset, UNDETERMINED or already NO_CONNECTION changes
        // nothing.
        if (status == ConnectionStatus.NO_CONNECTION && getConnectionStatus().value == ConnectionStatus.OK) {
            if (debounceFuture == null) {
                debounceFuture = debounceService.schedule({
                    connectionStatusData.postValue(ConnectionStatus.NO_CONNECTION)
                    Log.d(TAG, "Debounce committed")
                }, DEBOUNCE_PERIOD, TimeUnit.SECONDS)
                Log.d(TAG, "Debounce scheduled")
            }
        } else if (status == ConnectionStatus.OK) {
            if (debounceFuture != null) {
                debounceFuture?.cancel(true)
                debounceFuture = null
                Log.d(TAG, "Debounce cancelled")
            }
            connectionStatusData.postValue(ConnectionStatus.OK)
        }
    }

    fun getConnectionStatus(): LiveData<ConnectionStatus> {
        return connectionStatusData
    }

    private fun reportAnalyticsConnectionStatusChanged(status: ConnectionStatus){
        // Repeated OK reports from each tick match the current value and are not logged again.
        if (getConnectionStatus().value != status) {
            FAHelper.logUserPropertyConnectionStatus(TAG, status)
        }
    }

    private fun checkConnectionAndRunRepeater(user: UserData) {
        // The fixed-rate task also starts with zero delay, so its first run usually finds
        // isConnecting set and is skipped.
        checkConnection(user)
        updateTask = Runnable {
            checkConnection(user)
        }
        // stop() shuts this executor down, and a shut-down executor rejects new tasks, so a
        // restart needs a fresh one.
        if (repeater.isShutdown) {
            repeater = Executors.newSingleThreadScheduledExecutor()
        }
        repeater.scheduleAtFixedRate(updateTask, 0, UPDATE_PERIOD, TimeUnit.SECONDS)
    }

    private fun checkConnection(user: UserData) {
        if (isConnecting.not()) {

            Log.d(TAG, "Start checking connection...")

            isConnecting = true

            val asyncRequest = GlobalScope.async(Dispatchers.Default) {
                if (currentUser != user) {
                    currentUser = user
                }
                val api = RestApiAsync.instance(user.uuid, user.node, false)
                val promisedTimestamp = api.getTimestamp()
                promisedTimestamp.await()
            }

            // The first block handles a resolved timestamp, the second the thrown error; both
            // clear isConnecting first so the next tick can check again.
            waitFor(Unit::class, asyncRequest, {
                Log.d(TAG, "Online")
                isConnecting = false;
                if (isStarted) {
                    Log.d(TAG, "SimpleCookieJar.syncCookiesFor started")
                    SimpleCookieJar.syncCookiesFor(currentUser!!.uuid)
                } else {
                    Log.d(TAG, "SimpleCookieJar.syncCookiesFor canceled")
                }
                setConnectionStatus(ConnectionStatus.OK)
            }, {
                Log.d(TAG, "Offline: error occurred: ${it.message}")
                isConnecting = false;
                if (isStarted) {
                    setConnectionStatus(ConnectionStatus.NO_CONNECTION)

                    // A TokenError ends the keeper and asks the app, over the event bus, for the
                    // password; checks resume only on a later startWithUser.
                    if (it is TokenError) {
                        stop()
                        Log.d(TAG, "ReloginRequiredEvent")
                        val eventBus = BaseApplication.instance.eventBus
                        eventBus.post(PasswordRequiredEvent())
                    }
                } else {
                    Log.d(TAG, "Error handling canceled")
                }
            })
        } else {
            Log.d(TAG, "Skip checking connection - check is in process")
        }
    }
}
