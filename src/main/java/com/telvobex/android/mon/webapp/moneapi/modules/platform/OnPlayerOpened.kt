/*
 * Reacts to the web player opening by making sure the audio permission is handled, and tells the
 * caller at once that the notice was received. The permission work is launched as a coroutine on
 * the main dispatcher, so the success reply does not wait for the user's answer. Depending on the
 * rationale check and the grant check, the flow shows the rationale and then requests, requests
 * directly, or only confirms with a toast.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.widget.Toast

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.util.Permissions

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("LongLogTag")
class OnPlayerOpened(activity: Activity) : MONEAPIHandler {
    override val name: String
        get() = Native.Handler.Platform.onPlayerOpened

    private val weakActivity: WeakReference<Activity> = WeakReference(activity)

    companion object {
        private const val TAG = "OnPlayerOpened"
    }

    override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() = handler@{ _, callback ->
        val activity = weakActivity.get()
        // A collected activity is the only case that replies with bad data. Past this point the
        // reply is always success.
        if (activity == null) {
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
            return@handler
        }

        Log.d(TAG, "On player opened")

        // Ensure audio permission
        CoroutineScope(Dispatchers.Main).launch {
            // When a rationale is needed, it is shown first and the request is made only from its
            // completion callback. The grant check below runs only when no rationale is needed.
            if (Permissions.needShowRationaleFor(activity, Permissions.Permission.AUDIO)) {
                val rationale = activity.getString(R.string.audio_permission_rationale)
                Permissions.showRationaleFor(activity, rationale) {
                    // after rationale is presented -> request permission
                    Permissions.request(
                        Permissions.Permission.AUDIO,
                        activity,
                        onGranted = { showToast(weakActivity.get(), R.string.audio_permission_granted) },
                        onDenied = { showToast(weakActivity.get(), R.string.audio_permission_denied) }
                    )
                }
            } else {
                when(Permissions.check(Permissions.Permission.AUDIO)) {
                    // Permission is granted -> notify the user
                    Permissions.CheckResult.GRANTED -> {
                        // Here and in every request callback, the weak reference is read again
                        // instead of using the captured activity, so no toast appears if the
                        // screen is gone by then.
                        showToast(weakActivity.get(), R.string.audio_permission_granted)
                    }
                    // Permission is not granted and no rationale is needed -> request it directly
                    Permissions.CheckResult.DENIED -> {
                        Permissions.request(
                            Permissions.Permission.AUDIO,
                            activity,
                            onGranted = { showToast(weakActivity.get(), R.string.audio_permission_granted) },
                            onDenied = { showToast(weakActivity.get(), R.string.audio_permission_denied) }
                        )
                    }
                }
            }
        }

        callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
    }

    /**
     * A null activity, meaning the screen was collected, turns this into a no-op instead of making
     * a toast without a context.
     */
    private fun showToast(activity: Activity?, messageId: Int) {
        if (activity != null) {
            Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show()
        }
    }
}
