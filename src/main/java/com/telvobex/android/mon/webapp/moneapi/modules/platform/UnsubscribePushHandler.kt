/*
 * Answers the page's unsubscribe-push request. With no current user it replies bad data at once.
 * Otherwise a new thread unregisters notifications, then on the activity's UI thread turns off the
 * daily refresher, logs the notification status and replies success. An InterruptedException while
 * unregistering leads to a bad-data reply instead.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.util.Log
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.storage.AppDatabase
import java.lang.ref.WeakReference

class UnsubscribePushHandler : MONEAPIHandler {

    constructor(activity: Activity) {
        weakActivity = WeakReference(activity)
    }

    override val name: String
        get() = Native.Handler.Platform.unsubscribePush

    override val handler: (data: Any?, callback: ((result: Map<String, Any?>) -> Unit)?) -> Unit
    get() = { _, callback ->
        val user = AppDatabase.getAppDatabase().currentUser
        if (user == null) {
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
        } else {
            // Unregistering runs on its own thread, and the reply waits until it returns.
            object : Thread() {
                override fun run() {
                    try {
                        MessagingApi.unregisterNotifications()
                        // If the activity has been collected, the settings stay unchanged and the
                        // callback is never invoked.
                        weakActivity.get()?.runOnUiThread {
                            val settings = AppDatabase.getAppDatabase().getNotificationSettingsForUser(user)
                            settings.isDailyRefresherEnabled = false
                            AppDatabase.getAppDatabase().setNotificationSettings(settings)
                            FAHelper.logUserPropertyNotificationsStatus(TAG)

                            Log.d(TAG, "Unsubscribed")
                            callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
                        }
                    } catch (e: InterruptedException) {
                        weakActivity.get()?.runOnUiThread {
                            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Weak so the handler does not keep the activity alive. It is assigned in the constructor,
     * before the handler can run.
     */
    private val weakActivity: WeakReference<Activity?>

    companion object {
        internal val TAG = UnsubscribePushHandler::class.java.simpleName
    }

}
