/*
 * Receives the web layer's notice that a library account was created and hands the user UUID and
 * node URL to the registering activity, which logs the user in. The activity is held through a
 * WeakReference, so this handler does not keep a finished screen reachable.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.util.Log

import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.ui.activities.LACRegisterActivity

import java.lang.ref.WeakReference

/** Handle JavaScript's onLibraryAccountCreated request. */
class LACRegisterHandler(activity: LACRegisterActivity) : MONEAPIHandler {
  private object Key {
    const val userUUID = "userUUID"
    const val nodeUrl = "nodeUrl"
  }

  private val weakActivity: WeakReference<LACRegisterActivity> = WeakReference(activity)

  override val name: String
    get() = Native.Handler.Register.onLibraryAccountCreated

  override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
    return handler@{ messageBody, callback ->
      val bodyDict = messageBody as? Map<*, *>
      val accountId = bodyDict?.get(Key.userUUID) as String?
      val nodeUrl = bodyDict?.get(Key.nodeUrl) as String?
      val activity = weakActivity.get()
      Log.d(TAG, "Library User $accountId node $nodeUrl")

      // All three values must be present. A body that is not a map, a missing field, or an
      // activity that has already been collected each replies with bad data and skips the login.
      if (accountId == null || activity == null || nodeUrl == null) {
        // Couldn't parse input data or activity is no more alive
        callback?.invoke(MONEAPIResult.forBadData().toDictionary())
        return@handler
      }

      // Success is sent before loginUser runs, so it confirms only that the input was accepted,
      // not that the login worked.
      callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
      activity.loginUser(nodeBaseUrl = nodeUrl, userUUID = accountId)
    }
  }

  companion object {
    private const val TAG = "LACRegisterHandler"
  }
}
