/*
 * Forwards the web layer's logout notice to the hosting screen and always replies with success.
 * The activity is held weakly and is acted on only while it is alive and is a MainActivity.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.util.Log

import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.ui.activities.MainActivity

import java.lang.ref.WeakReference

/** This is a [MONEAPIHandler] to handle Platform_onLogout */
class OnLogout(activity: Activity) : MONEAPIHandler {
  private val weakActivity: WeakReference<Activity> = WeakReference(activity)

  override val name: String
    get() = Native.Handler.Platform.onLogout

  override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
    return handler@{ _, callback ->
      val activity = weakActivity.get()
      // An activity of any other type, or one already collected, skips onLogout, but the caller
      // still gets success.
      if (activity is MainActivity) {
        activity.onLogout()
      }

      Log.d(TAG, "On logout")
      callback?.invoke(
        MONEAPIResult.forSuccess().toDictionary()
      )
    }
  }

  companion object {
    private const val TAG = "OnLogout"
  }
}
