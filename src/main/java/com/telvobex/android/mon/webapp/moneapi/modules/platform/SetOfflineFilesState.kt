/*
 * Writes a downloaded-files flag from the web bridge into the app Settings and then reports
 * success through the optional callback. The handler casts its input to a Boolean, stores the
 * result with `setMoneDownloaded` and invokes the callback on every path. The activity is held
 * only through a weak reference.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.content.DialogInterface
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import java.lang.ref.WeakReference

class SetOfflineFilesState(activity: Activity): MONEAPIHandler {
    override val name: String
        get() {
            return Native.Handler.Platform.setOfflineFilesState
        }

    /**
     * Input that is not a Boolean, including null, becomes a null flag, and that null is still
     * written to Settings. The callback then receives a success result whatever the value was.
     */
    override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
        get() = { input, callback ->
            val isMoneDownloaded = input as? Boolean
            fun finishCallback() {
                callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
            }
            Log.d(TAG, "isMoneDownloaded set to: $isMoneDownloaded")
            Settings.getInstance().setMoneDownloaded(isMoneDownloaded)
            if (isMoneDownloaded == true) {
                finishCallback()
            } else {
                finishCallback()
            }
        }

    /**
     * Builds a themed alert with a fixed title and message. Its OK button has an empty listener,
     * so pressing it only closes the dialog.
     */
    private fun showTestDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity,
            R.style.DialogTheme)
        builder.setTitle("Test information")
            .setMessage("MON-E offline files downloaded")
            .setNeutralButton(android.R.string.ok) { _: DialogInterface?, _: Int -> }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * A WeakReference does not keep the activity from being garbage-collected, so `get()` can
     * return null after the activity is gone.
     */
    private val weakActivity: WeakReference<Activity> = WeakReference(activity)

    companion object {
        private val TAG = SetOfflineFilesState::class.java.simpleName
    }
}
