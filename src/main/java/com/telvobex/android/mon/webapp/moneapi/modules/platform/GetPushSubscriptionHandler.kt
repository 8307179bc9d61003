/*
 * Returns the push subscription details to the web layer after checking two preconditions in a
 * fixed order. A missing current user yields bad data. Otherwise, if MessagingApi reports the
 * daily refresher disabled, the reply is a plain success with no data. Only when both checks pass
 * does it build a four-entry map from Settings, AppTarget and AppConfig and send it as data.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.util.Log

import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.target.AppTarget

/** Implementation of the Platform_getPushSubscription. */
@Suppress("LongLine")
class GetPushSubscriptionHandler : MONEAPIHandler {
  private object Key {
    const val token = "token"
    const val appToken = "appToken"
    const val deviceToken = "deviceToken"
    const val type = "type"
  }
  override val name: String
    get() = Native.Handler.Platform.getPushSubscription

  override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
    return handler@{ _, callback ->

      val appDatabase = AppDatabase.getAppDatabase()
      if (appDatabase.currentUser == null) {
        Log.d(TAG, "Error: Current user is null")
        callback?.invoke(
          MONEAPIResult.forBadData().toDictionary()
        )
        return@handler
      }

      // This check comes after the user check, so a logged-out user gets bad data even when push
      // is off.
      if (!MessagingApi.isDailyRefresherEnabled()) {
        Log.d(TAG, "Push not enabled")
        callback?.invoke(
          MONEAPIResult.forSuccess().toDictionary()
        )
        return@handler
      }

      Log.d(TAG, "Push enabled")

      val appToken = AppTarget.stickeAppToken
      // The keys are the field names the web layer receives. The values are read again from their
      // sources on every call.
      val pushSubscriptionInfo =
        mapOf(
          Key.token to Settings.getInstance().pushToken,
          Key.appToken to appToken,
          Key.deviceToken to AppConfig.getDeviceId(),
          Key.type to Settings.getInstance().pushServiceName
        )
      val response = MONEAPIResult.forData(pushSubscriptionInfo).toDictionary()
      callback?.invoke(response)
    }
  }

  companion object {
    private const val TAG = "GetPushSubscriptionHandler"
  }
}
