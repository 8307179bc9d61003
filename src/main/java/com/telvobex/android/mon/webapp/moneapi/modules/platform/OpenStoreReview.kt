/*
 * Asks the Play in-app review API for review info and launches the review flow on the activity
 * that the handler holds. If the activity has already been collected, the callback gets a bad-data
 * result. If the info request fails, the handler opens the app's store listing instead and reports
 * bad data. If the info request succeeds, success is reported only after the launched flow
 * completes.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native
import java.lang.ref.WeakReference

class OpenStoreReview(activity: Activity): MONEAPIHandler{
    /**
     * Held weakly so a handler that outlives its screen does not keep the activity in memory;
     * get() returns null once it is gone.
     */
    private val weakActivity = WeakReference(activity)

    override val name: String
        get() = Native.Handler.Platform.openStoreReview

    override val handler: (payload: Any?, callback: ((Map<String, Any?>) -> Unit)?) -> Unit = { payload, callback ->
        val nullableActivity = weakActivity.get()
        if (nullableActivity == null) {
            Log.e(TAG, "Activity is null")
            callback?.invoke(MONEAPIResult.forBadData().toDictionary())
        } else {
            nullableActivity.let { activity ->
                Log.d(TAG, "Open store review")
                val manager = ReviewManagerFactory.create(activity)
                val request = manager.requestReviewFlow()
                // Completion runs later, so the callback is never invoked synchronously from this
                // handler.
                request.addOnCompleteListener { infoTask ->
                    if (infoTask.isSuccessful) {
                        val reviewInfo = infoTask.result
                        val flow = manager.launchReviewFlow(activity, reviewInfo)
                        // The completion task is ignored, so success is reported whatever outcome
                        // the launched flow had.
                        flow.addOnCompleteListener { _ ->
                            Log.d(TAG, "Store review completed")
                            callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
                            return@addOnCompleteListener
                        }
                        // Leaves the listener so the failure branch below runs only when the info
                        // request was unsuccessful.
                        return@addOnCompleteListener
                    }
                    // The message is used only for logging; exceptions of any other type are
                    // logged as "Unknown error".
                    val errorMsg = when(val ex = infoTask.exception){
                        is ReviewException -> ex.message
                        is RuntimeExecutionException -> ex.message
                        else -> "Unknown error"
                    }
                    openGooglePlayPage(activity)
                    Log.e(TAG, "Error $errorMsg")
                    callback?.invoke(MONEAPIResult.forBadData().toDictionary())
                }
            }
        }
    }
    /**
     * Builds the store details address from the application's package name and opens it with an
     * ACTION_VIEW intent.
     */
    fun openGooglePlayPage(activity: Activity) {
        val packageName = activity.applicationContext.packageName
        val url = "https://play.google.com/store/apps/details?id=$packageName"
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
        activity.startActivity(intent)
    }
    companion object {
        private const val TAG = "OpenStoreReview"
    }
}
