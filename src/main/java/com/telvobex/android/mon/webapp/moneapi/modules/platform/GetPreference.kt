/*
 * Looks up one stored preference value for the logged-in user, keyed by a string from the web
 * layer. The input must be a map holding a "key" entry. The handler then reads the current user
 * and the matching preference from AppDatabase and returns the preference's value as data.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.util.Log

import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.storage.AppDatabase

class GetPreference : MONEAPIHandler {
  private object Key {
    const val key = "key"
  }

  override val name: String
    get() = Native.Handler.Platform.getPreference

  override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
    return handler@{ data, callback ->
      val dataDict = data as? Map<*, *>
      // Input that is not a map makes dataDict null, so key is null and follows the same bad-data
      // path as a missing key.
      val key = dataDict?.get(Key.key) as String?

      Log.d(TAG, "key $key")

      // return an error if no key was provided
      if (key == null) {
        // return error
        callback?.invoke(
          MONEAPIResult.forBadData().toDictionary()
        )
        return@handler
      }

      val currentUser = AppDatabase.getAppDatabase().currentUser

      // A missing user and a missing preference both reply with bad data, the same result as a
      // missing key, so the caller cannot tell the three failures apart.
      if (currentUser != null) {
        val value =
          AppDatabase.getAppDatabase()
            .getPreferenceForUser(user = currentUser, preferenceKey = key)

        if (value != null) {
          callback?.invoke(
            MONEAPIResult.forData(value.preferenceValue).toDictionary()
          )
        } else {
          // return error
          callback?.invoke(
            MONEAPIResult.forBadData().toDictionary()
          )
        }
      } else {
        // return error
        callback?.invoke(
          MONEAPIResult.forBadData().toDictionary()
        )
      }
    }
  }

  companion object {
    private const val TAG = "GetPreference"
  }
}
