/*
 * Opens a URL sent as a String payload by handing it, with the weakly held activity, to
 * ActivityRouter.openWebPage. A payload that is not a String, or an activity that has been
 * collected, makes the handler report bad data through the callback. The success path does not
 * invoke the callback.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.util.Log
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import java.lang.ref.WeakReference

class OpenUrl(activity: Activity): MONEAPIHandler {
    private val weakActivity = WeakReference(activity)

    // Payload: the url to open, as a String
    override val name: String
        get() = Native.Handler.Platform.openUrl

    override val handler: (payload: Any?, callback: ((Map<String, Any?>) -> Unit)?) -> Unit = { payload, callback ->
        val url = payload as? String
        val activity = weakActivity.get()
        if (url == null || activity == null) {
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
        } else {
            Log.d(TAG, url)
            ActivityRouter.openWebPage(activity, url)
        }
    }
    companion object {
        private const val TAG = "OpenUrl"
    }
}
