/*
 * Answers the page's subscribe-push request by asking for notification permission where the
 * platform needs it, starting notification setup, and waiting for a push-token change in Settings
 * before replying. The handler lambda registers this object as a Settings change listener and
 * starts setup. The reply comes later from propertyChange, which removes the listener, turns on
 * the daily refresher in the current user's notification settings and sends the token details.
 * Every reply reaches the page as an onSubscribePush call over the module's bridge. A missing
 * activity, a denied permission, a null token or no current user each get a bad-data reply.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.moneapi.modules.PlatformModule
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.target.AppTarget
import com.telvobex.android.mon.webapp.util.Permissions
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both the activity and the bridge are reached through the module, and each is held weakly, so any
 * of them may be gone by the time a reply is due.
 */
class SubscribePushHandler (module: PlatformModule) : MONEAPIHandler, PropertyChangeListener {

    /**
     * Held weakly so this handler does not keep the module alive. When get() returns null, the
     * reply to the page is dropped without notice.
     */
    private val weakModule = WeakReference(module)

    /**
     * Map keys of the success reply built in propertyChange.
     */
    private object Key {
        const val token = "token"
        const val appToken = "appToken"
        const val deviceToken = "deviceToken"
        const val type = "type"
    }

    override val name: String
        get() = Native.Handler.Platform.subscribePush

    override val handler: (data: Any?, callback: ((result: Map<String, Any?>) -> Unit)?) -> Unit
    get() = { data, callback ->
        val module = weakModule.get()
        val activity = module?.weakActivity?.get()
        if (activity == null) {
            // Without an activity no permission can be asked, so the page gets bad data at once.
            // No listener is registered on this path, so no second reply follows.
            weakModule.get()?.weakBridge?.get()
                ?.callHandler(
                    Javascript.Handler.Platform.onSubscribePush,
                    MONEAPIResult.forBadData().toDictionary()
                )
        } else {
            Log.d(TAG, "Subscribe started")
            // Registered before any setup starts, so a push-token change made after setup still
            // reaches propertyChange. It is removed there, or in onDenied below.
            Settings.getInstance().addChangeListener(this)
            // From Android 13 (TIRAMISU), posting notifications needs the runtime
            // POST_NOTIFICATIONS permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The request runs on the main dispatcher, where the toasts below are shown.
                CoroutineScope(Dispatchers.Main)
                    .launch {
                        val rationale = activity.getString(R.string.notification_permission_rationale)
                        Permissions.requestIfNeeded(required = Permissions.Permission.POST_NOTIFICATIONS,
                            activity = activity,
                            rationale = rationale,
                            onGranted = {
                                showToast(activity, R.string.notification_permission_granted)
                                MessagingApi.initNotifications()
                            },
                            onDenied = {
                                showToast(activity, R.string.notification_permission_denied)
                                // No token will come, so the listener leaves and the page is
                                // answered now.
                                Settings.getInstance().removeChangeListener(this@SubscribePushHandler)
                                weakModule.get()?.weakBridge?.get()
                                    ?.callHandler(
                                        Javascript.Handler.Platform.onSubscribePush,
                                        MONEAPIResult.forBadData().toDictionary()
                                    )
                            }
                        )
                    }
            } else {
                // Below Android 13 no runtime permission is needed, so setup starts directly.
                MessagingApi.initNotifications()
            }
        }
    }

    // Completes the subscription once the push token has been stored in Settings
    override fun propertyChange(pEvent: PropertyChangeEvent?) {
        // A null event is answered with bad data, but the listener stays registered.
        when (pEvent) {
            null -> {
                weakModule.get()?.weakBridge?.get()
                    ?.callHandler(
                        Javascript.Handler.Platform.onSubscribePush,
                        MONEAPIResult.forBadData().toDictionary()
                    )
            }
            else -> {
                // Changes to any other Settings property are ignored, and the listener keeps
                // waiting.
                if (pEvent.propertyName == Settings.NAME_PUSH_TOKEN) {
                    // Removed before replying, so a later token change does not send the page a
                    // second answer.
                    Settings.getInstance().removeChangeListener(this)
                    if (pEvent.newValue == null) {
                        weakModule.get()?.weakBridge?.get()
                            ?.callHandler(
                                Javascript.Handler.Platform.onSubscribePush,
                                MONEAPIResult.forBadData().toDictionary()
                            )
                    } else {
                        val user = AppDatabase.getAppDatabase().currentUser
                        if (user == null) {
                            weakModule.get()?.weakBridge?.get()
                                ?.callHandler(
                                    Javascript.Handler.Platform.onSubscribePush,
                                    MONEAPIResult.forBadData().toDictionary()
                                )
                        } else {
                            // The settings are read for the current user, one flag is changed, and
                            // they are written back whole.
                            val settings =
                                AppDatabase.getAppDatabase().getNotificationSettingsForUser(user)
                            // Subscribing turns the daily refresher on; UnsubscribePushHandler
                            // turns it off again.
                            settings.isDailyRefresherEnabled = true
                            AppDatabase.getAppDatabase().setNotificationSettings(settings)
                            FAHelper.logUserPropertyNotificationsStatus(TAG)

                            Log.d(TAG, "Subscribe finished")
                            // The token is read back from Settings rather than from
                            // pEvent.newValue. The same map also carries the app token, the device
                            // id and the push service name.
                            val content = mapOf(
                                Key.token to Settings.getInstance().pushToken,
                                Key.appToken to AppTarget.stickeAppToken,
                                Key.deviceToken to AppConfig.getDeviceId(),
                                Key.type to Settings.getInstance().pushServiceName
                            )
                            val result = MONEAPIResult.forData(content)
                            weakModule.get()?.weakBridge?.get()
                                ?.callHandler(
                                    Javascript.Handler.Platform.onSubscribePush,
                                    result.toDictionary()
                                )
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a null activity and then shows nothing.
     */
    private fun showToast(activity: Activity?, @StringRes resId: Int) {
        if (activity == null) return
        Toast.makeText(activity, resId, Toast.LENGTH_LONG).show()
    }

    companion object {
        private val TAG = SubscribePushHandler::class.java.simpleName
    }
}
