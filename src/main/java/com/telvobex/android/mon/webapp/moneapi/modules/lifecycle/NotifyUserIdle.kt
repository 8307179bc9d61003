/*
 * Receives the user's idle state as a Boolean: true stops the session tracker and false starts it
 * again; any other value is only logged as an error.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.lifecycle

import android.util.Log

import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.session.SessionTracker

/**
 * ## Handle user idle state reported by Mon-E
 */
class NotifyUserIdle : MONEAPIHandler {

  companion object {
    val TAG = "NotifyUserIdle"
  }

  override val name: String
    get() = Native.Handler.Lifecycle.notifyUserIdle

  override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
    get() = { data, callback ->
      Log.d(TAG, "Mon-E reported user idle state")
      if(data is Boolean) {
        // Only a real Boolean reaches here; null or a string such as "true" goes to the error
        // branch below.
        if(data == true) {
          Log.d(TAG, "User idle: begin")
          SessionTracker.stop()
        } else {
          Log.d(TAG, "User idle: end")
          SessionTracker.start()
        }
      } else {
        // No error result is sent: valid or not, the callback gets the same data result holding an
        // empty map.
        Log.e(TAG, "notifyUserIdle - incorrect argument value")
      }
      val result = mapOf<String, Any?>()
      callback?.invoke(MONEAPIResult.forData(result).toDictionary())
    }
}
