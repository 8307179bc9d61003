/*
 * Stores one string key/value preference for the database's current user and reports the outcome
 * through the optional callback. The input map must carry non-null "key" and "value" entries, and
 * a current user must exist. If either condition fails, the handler returns a bad-data result and
 * writes nothing.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.util.Log
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.Preference

class SetPreference: MONEAPIHandler {
    override val name: String
        get() {
            return Native.Handler.Platform.setPreference
        }

    override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
        get() = handler@{ input, callback ->
            val data = input as? Map<String, Any?>
            // A null input map, or a missing entry, gives null here and leads to the bad-data
            // branch. A non-String value makes this cast throw.
            val key = data?.get(Key.key) as String?
            val value = data?.get(Key.value) as String?
            Log.d(TAG, "key $key : value $value")

            if (key != null && value != null) {
                val user = AppDatabase.getAppDatabase().currentUser
                // A preference row needs a user uuid. With no current user, the handler reports
                // bad data and returns before touching storage.
                if (user == null) {
                    callback?.invoke(MONEAPIResult.forBadData().toDictionary())
                    return@handler
                }
                // The row links the user's uuid to the pair. For example, key "theme" and value
                // "dark" are saved under the current user's uuid.
                val preference = Preference(user.uuid, key, value)
                AppDatabase.getAppDatabase().setPreference(preference)
                callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
            } else {
                callback?.invoke(MONEAPIResult.forBadData().toDictionary())
            }
        }

    companion object {
        private val TAG = SetPreference::class.java.simpleName
    }

    /**
     * Holds the names of the entries this handler reads from the input map.
     */
    private object Key {
        const val key = "key"
        const val value = "value"
    }
}
