package com.telvobex.android.mon.webapp.session

import android.util.Log
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.PortalSettings
import java.util.Date
import kotlin.jvm.JvmStatic

/**
 * Object that registers usage time.
 */
object SessionTracker {
    private val TAG = SessionTracker::class.java.simpleName

    // Session field data
    private var sessionStart: Date? = null
    private var inactiveTime: Long = 0 // seconds of inactivity
    private var userActivityReported: Boolean = false

    // Session config
    private var maxIdleTimeAllowed: Long = PortalSettings.MESSAGE_IDLE_DEFAULT.toLong() // seconds (10 minutes)
    @JvmField var includeInactiveTime: Boolean = false // true if inactive time should NOT be removed from session

    private val isStarted: Boolean
        get() = sessionStart != null

    /**
     * Times are in seconds and calls are ignored while no session runs. A gap above
     * maxIdleTimeAllowed adds only its excess: with 600 allowed, a 900 s gap adds 300. A last
     * event before the session start is measured from the start.
     */
    @JvmStatic
    fun onUserActivity(lastEventTime: Long, currentEventTime: Long) {
        if (!isStarted)
            return

        val sessionStartInSec = sessionStart!!.time / 1000
        val diff = if (lastEventTime < sessionStartInSec) {
            // new session
            currentEventTime - sessionStartInSec
        } else {
            currentEventTime - lastEventTime
        }
        userActivityReported = true
        if (diff > maxIdleTimeAllowed) {
            inactiveTime += (diff - maxIdleTimeAllowed)
        }
        Log.d(TAG, "SESSION LOG - user activity, inactive $inactiveTime, max idle $maxIdleTimeAllowed")
    }

    @JvmStatic
    fun setMaxIdleTime(maxIdleTime: Long) {
        this.maxIdleTimeAllowed = maxIdleTime
    }

    @JvmStatic
    fun setIncludeInactiveTime(value: Boolean) {
        this.includeInactiveTime = value
    }

    @JvmStatic
    fun flush() {
        if (isStarted) {
            stop()
            start()
        }
    }

    @JvmStatic
    fun start() {
        if (isStarted)
            return

        sessionStart = Date()
        inactiveTime = 0
        userActivityReported = false
        Log.d(TAG, "SESSION LOG - new session start")
    }

    /**
     * sessionStart is cleared before saving, so a failed save loses the session and a repeated
     * stop does nothing. Sessions shorter than one second are never saved.
     */
    @JvmStatic
    fun stop() {
        if (!isStarted)
            return

        val startDate = sessionStart!!
        sessionStart = null
        val endDate = Date()
        val diff = (endDate.time - startDate.time) / 1000
        if (diff <= 0)
            return

        var activeTime = diff - inactiveTime

        // With no reported activity, active time is capped at the idle limit: 1800 s elapsed with
        // 600 allowed saves 600.
        if (!userActivityReported) {
            if (diff < maxIdleTimeAllowed) {
                // if 'current activity' is not reported and current was brought in foreground less then X seconds ago
                activeTime = diff
            } else {
                // if 'current activity' is not reported and current was brought in foreground more than X seconds ago
                activeTime = maxIdleTimeAllowed
            }
        }

        // This overrides both the subtraction and the cap above.
        if (includeInactiveTime) {
            activeTime = diff
        }

        try {
            AppDatabase.getAppDatabase().addSessionToCurrentUser(startDate, endDate, activeTime)
            Log.i(TAG, "SESSION LOG - saved to DB $activeTime s, total $diff s, max idle $maxIdleTimeAllowed s")
        } catch (e: Exception) {
            Log.e(TAG, "Error while saving the session time", e)
        }
    }
}
