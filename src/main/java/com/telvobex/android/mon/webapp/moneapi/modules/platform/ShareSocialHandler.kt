/*
 * Turns text, a URL and hashtags from the web bridge into one message and opens the Android share
 * chooser with it. All three fields and a live MainActivity are required; otherwise the handler
 * reports bad data. The handler posts a progress indicator to the main thread before the share
 * attempt and posts its removal afterwards. The callback gets an error result if starting the
 * chooser throws, and a success result otherwise.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareSocialHandler(
    activity: Activity
) : MONEAPIHandler {
    override val name: String
        get() { return Native.Handler.Platform.shareSocial }
    override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
        get() = handler@{ data, callback ->
        val dataDictionary = data as? Map<String, Any?>

        val text = dataDictionary?.get(Key.text) as String?
        val url = dataDictionary?.get(Key.url) as String?
        val hashtags = (dataDictionary?.get(Key.hashtags) as ArrayList<*>?)?.filterIsInstance<String>()
        // The activity must still be alive and be a MainActivity, because the progress calls below
        // are made on it.
        val activity = weakActivity.get() as? MainActivity

        if ((text == null) || (url == null) || (activity == null) || (hashtags == null)) {
            Log.e(TAG, "Error: bad data")
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
            return@handler
        }

        Log.d(TAG, "Sharing started")
        // The progress calls are launched as main-thread coroutines. They are queued rather than
        // run inline, so this handler does not wait for them.
        CoroutineScope(Dispatchers.Main).launch {
            activity.showProgress()
        }
        try {
            // For example, text "Hi", url "x.io" and hashtags ["a","b"] give "Hi x.io #a #b". An
            // empty hashtag list leaves a trailing space: "Hi x.io ".
            val content = "$text $url ${hashtags.joinToString(separator = " ") { "#$it" }}"
            shareText(activity, content)
        } catch (e: Exception) {
            Log.e(TAG, "Error: $e")
            // The error message is the exception's string form followed by a period.
            callback?.invoke(MONEAPIResult.forError("$e.").toDictionary())
            return@handler
        } finally {
            CoroutineScope(Dispatchers.Main).launch {
                activity.hideProgress()
            }
            Log.d(TAG, "Sharing finished")
        }
        callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
    }

    private fun shareText(context: Context, text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the send intent in a chooser lets the user pick the target app for the
        // plain-text message.
        context.startActivity(Intent.createChooser(sendIntent, "Share content using"))
    }

    private val weakActivity: WeakReference<Activity> = WeakReference(activity)

    private object Key {
        const val text = "text"
        const val url = "url"
        const val hashtags = "hashtags"
    }

    companion object {
        val TAG: String = ShareSocialHandler::class.java.simpleName
    }
}
