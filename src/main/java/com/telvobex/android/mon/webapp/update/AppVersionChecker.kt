/*
 * Shows an app version announcement from a remote JSON feed at most once per foreground session.
 * initialize registers the object for both process and activity lifecycle events. A process resume
 * starts a background fetch that filters the entry by version and show frequency. Then, on the
 * main thread, the entry is stored in pendingInfo and the shown time is recorded. moveDialogTo
 * turns pendingInfo into a dialog on whichever activity is resumed. Activity pauses tear that
 * dialog down but keep pendingInfo, so the announcement follows the user between screens until a
 * button closes it.
 */
package com.telvobex.android.mon.webapp.update

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.update.AppVersionUtils.fetchAppVersionJson
import com.telvobex.android.mon.webapp.update.AppVersionUtils.getAppVersionInfo
import com.telvobex.android.mon.webapp.update.AppVersionUtils.isShowFrequencyLevelSatisfied
import com.telvobex.android.mon.webapp.update.AppVersionUtils.isVersionInVersionsToShow
import com.telvobex.android.mon.webapp.update.AppVersionUtils.setLastShownTimestamp
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppVersionChecker : DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
    val TAG: String get() = this::class.java.simpleName
    /**
     * Stops a second fetch while the process stays in the foreground. It is set only once an
     * activity is available, and cleared on both process start and stop.
     */
    private var checkedAppVersionThisSession = false

    /**
     * Weak references keep this long-lived object from holding a dismissed dialog or a finished
     * activity in memory.
     */
    private var dialogRef: WeakReference<AlertDialog>? = null
    private var currentActivityRef: WeakReference<Activity>? = null
    internal val currentActivity: Activity? get() = currentActivityRef?.get()

    const val JSON_URL_TEST = "https://appinfo.example/mobile/messages/test/app_version_info.json"
    const val JSON_URL_LIVE = "https://appinfo.example/mobile/messages/live/app_version_info.json"
    const val PLATFORM = "Android"


    /**
     * Needs to run before the first activity resumes, because onResume can only check when
     * onActivityResumed has already set currentActivity; otherwise the check is skipped and
     * logged.
     */
    fun initialize(){
        val application = BaseApplication.instance
        application.registerActivityLifecycleCallbacks(this)

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    private fun checkForAppVersionAnnounce(context: Context, onError: ((Throwable) -> Unit)? = null){
        Log.d(TAG, "$TAG.checkForAppVersionAnnounce()")
        // The network fetch and parsing run off the main thread, in a new scope that is not bound
        // to any lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = if (AppConfig.isTest()) { JSON_URL_TEST } else { JSON_URL_LIVE }
                val jsonFile = fetchAppVersionJson(url)
                val appVersionInfo = getAppVersionInfo(jsonFile, PLATFORM, BuildConfig.APPLICATION_ID)
                // A null result ends the check with nothing shown.
                appVersionInfo?.let {
                    val inVersionsToShow = isVersionInVersionsToShow(it.version, BuildConfig.VERSION_NAME)
                    val inShowFrequencyLevel = isShowFrequencyLevelSatisfied(
                        context, it.uuid, BuildConfig.VERSION_NAME, it.show_frequency_level
                    )
                    // If either check fails, pendingInfo is left untouched and no dialog appears.
                    val shouldShowDialog = inVersionsToShow && inShowFrequencyLevel
                    if (shouldShowDialog) {
                        // Dialog work has to happen on the main thread
                        withContext(Dispatchers.Main) {
                            pendingInfo = it
                            // If no activity is resumed right now, the entry waits in pendingInfo
                            // for the next onActivityResumed; the timestamp below is written in
                            // both cases.
                            currentActivity?.let { activity -> moveDialogTo(activity) }

                            val now = System.currentTimeMillis()
                            setLastShownTimestamp(context, it.uuid, BuildConfig.VERSION_NAME, now)
                        }
                    }
                }
            }catch(e: Exception){
                onError?.invoke(e)
            }
        }
    }

    internal fun moveDialogTo(activity: Activity) {
        // With nothing pending, a resume does nothing here.
        val info = pendingInfo ?: return
        val oldDialog = dialogRef?.get()

        // Keep a dialog that is already showing on this activity, otherwise re-create it here. The
        // dialog's context wraps its activity in the dialog theme.
        if (oldDialog != null) {
            // For example, a second resume of the same activity while its dialog is open leaves
            // that dialog alone instead of stacking a duplicate.
            if (oldDialog.isShowing && (oldDialog.context as ContextWrapper).baseContext == activity) return
            oldDialog.setOnDismissListener(null)
            oldDialog.dismiss()
        }

        // Dismissal through either button clears both fields, so a closed dialog is not shown
        // again on the next resume; the dismissals that move it drop the listener first.
        val newDialog = AppVersionDialog.show(
            context = activity,
            messageHeader = info.message_header,
            messageBody = info.message_body,
            showStoreButton = info.show_store_button,
            storeUrl = info.store_url,
            onDismiss =  {
                dialogRef = null
                pendingInfo = null
            }
        )

        // Only a weak reference is kept; if the dialog is collected, the next call builds a fresh
        // one.
        dialogRef = WeakReference(newDialog)
    }

    /**
     * Set when a check passes and cleared only when a button dismisses the dialog; it survives
     * activity changes and is what moveDialogTo renders.
     */
    private var pendingInfo: AppVersionInfo? = null

    override fun onActivityResumed(activity: Activity) {
        // Each resume replaces the tracked activity, and the dialog moves onto it at once.
        currentActivityRef = WeakReference(activity)
        Log.d(TAG, "$TAG.onActivityResumed: ${activity.javaClass.simpleName}")
        moveDialogTo(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        val old = dialogRef?.get()
        // Only the pausing activity's own dialog is torn down, with its listener removed so
        // pendingInfo stays; for example, pausing A for B dismisses A's dialog, and B's resume
        // then recreates it.
        if (old != null && (old.context as ContextWrapper).baseContext == activity) {
            old.setOnDismissListener(null)
            old.dismiss()
            dialogRef = null
        }
        // The identity check keeps a pause of some other activity from clearing the tracked one.
        if (currentActivity === activity) {
            currentActivityRef = null
            Log.d(TAG, "$TAG.onActivityPaused: ${activity.javaClass.simpleName}")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        Log.d(TAG, "$TAG.onStart()")
        // Clearing the flag on start as well as stop lets each return to the foreground fetch
        // again.
        checkedAppVersionThisSession = false
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
        Log.d(TAG, "$TAG.onResume()")
        // The flag is set before the async check starts, so a repeated process resume in the same
        // session does not fetch again.
        if(!checkedAppVersionThisSession) {
            val activity = currentActivity
            if(activity != null) {
                checkedAppVersionThisSession = true
                // The activity serves as the Context for the frequency check and timestamp
                // storage.
                checkForAppVersionAnnounce(activity)
            }else{
                Log.d(TAG, "$TAG.onResume() - activity null")
            }
        }else{
            Log.d(TAG, "$TAG.onResume() - checkedAppVersionAnnoucementThisSession false")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        Log.d(TAG, "$TAG.onStop()")
        checkedAppVersionThisSession = false
    }

}
