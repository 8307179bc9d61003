/*
 * Answers a request for the current application mode by reading the lifecycle service's current
 * mode and returning its locked, online, logged-in and active switches as a map inside a data
 * result.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.lifecycle

import android.util.Log

import com.telvobex.android.mon.webapp.lifecycle.MoneLifecycleService
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native

/**
 * ## Get current system switches state
 */
class GetApplicationMode : MONEAPIHandler {

  /**
   * Keys of the returned map; they are the strings the caller reads, so renaming one changes the
   * reply format.
   */
  private object Key {
    const val locked = "locked"
    const val online = "online"
    const val logged_in = "logged_in"
    const val active = "active"
  }

  companion object {
    val TAG = "GetApplicationMode"
  }

  override val name: String
    get() = Native.Handler.Lifecycle.getApplicationMode

  /**
   * The data argument is ignored and the mode is read afresh on each call, so the reply reflects
   * the state at call time.
   */
  override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
    get() = { data, callback ->
      val currentMode = MoneLifecycleService.currentApplicationMode
      Log.d(TAG, "Mon-E requested current application mode: ${currentMode}")
      val switches = mapOf(
          Key.locked to currentMode.locked,
          Key.online to currentMode.online,
          Key.logged_in to currentMode.logged_in,
          Key.active to currentMode.active
      )
      callback?.invoke(MONEAPIResult.forData(switches).toDictionary())
    }
}
