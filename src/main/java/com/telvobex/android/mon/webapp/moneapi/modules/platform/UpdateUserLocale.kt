/*
 * Applies a locale code sent by the page to the app through Lingver, using an activity held
 * weakly.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.util.Log
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.util.setLocaleWithTLLocaleCode
import com.yariksoffice.lingver.Lingver
import java.lang.ref.WeakReference

class UpdateUserLocale : MONEAPIHandler {

    private val weakActivity: WeakReference<Activity?>

    constructor(activity: Activity) {
        weakActivity = WeakReference(activity)
    }

    override val name: String
        get() = Native.Handler.Platform.updateUserLocale

    /**
     * Data that is not a String, or a collected activity, leaves the locale unchanged, yet the
     * page is still told success.
     */
    override val handler: (data: Any?, callback: ((result: Map<String, Any?>) -> Unit)?) -> Unit
        get() = { data, callback ->
            val userLang = data as? String
            val activity = weakActivity.get()
            if (userLang != null && activity != null) {
                // The whole string is passed on as given, for example "de", with no check in this
                // handler.
                setLocaleWithTLLocaleCode(Lingver.getInstance(), activity, userLang)
                Log.d(TAG, "User locale updated to $userLang")
            }
            callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
        }

    companion object {
        private val TAG = UpdateUserLocale::class.java.simpleName
    }
}
