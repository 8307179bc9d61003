/*
 * Handles WebView download requests by settling storage permission, refreshing the user's session
 * token, and then queuing the file with the system DownloadManager, with the WebView's cookies and
 * user agent attached. onDownloadStart runs the permission flow and calls download, which enqueues
 * only after getTokenRefresh succeeds and records each download id. A companion-level receiver,
 * registered through startListenBroadcasts, matches completion broadcasts against those ids, logs
 * the outcome and opens successful files by type. The activity from the latest onDownloadStart is
 * kept in a shared weak reference, so both paths can hide progress and show toasts.
 */
package com.telvobex.android.mon.webapp.download

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StrictMode
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.processUrl
import com.telvobex.android.mon.webapp.util.showToast
import com.telvobex.android.mon.webapp.util.waitFor

import events.PasswordRequiredEvent

import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Collections

import kotlin.jvm.JvmStatic

class DownloadHelper(
    private val activity: MainActivity
) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long
    ) {
        // Kept in the companion so the static completion receiver can reach the activity too;
        // every new download start overwrites it.
        weakActivity = WeakReference(activity)
        weakActivity?.get()?.showProgress()

        // When a rationale is due, the permission request runs only after the rationale is shown;
        // the granted callback resumes the download, and the denied one hides progress and shows a
        // toast.
        if (Permissions.needShowRationaleFor(activity, Permissions.Permission.EXTERNAL_STORAGE)) {
            Permissions.showRationaleFor(
                activity,
                activity.getString(R.string.storage_permission_rationale)
            ) {
                Permissions.request(
                    Permissions.Permission.EXTERNAL_STORAGE,
                    activity,
                    { download(weakActivity?.get(), url, userAgent, contentDisposition, mimeType) },
                    {
                        weakActivity?.get()?.hideProgress()
                        weakActivity?.get()?.showToast(R.string.storage_permission_denied)
                        Log.e(TAG, "Download error - no access to device storage")
                    }
                )
            }
        } else {
            when (Permissions.check(Permissions.Permission.EXTERNAL_STORAGE)) {
                Permissions.CheckResult.GRANTED -> download(activity, url, userAgent, contentDisposition, mimeType)
                Permissions.CheckResult.DENIED -> {
                    // On Android 13 and later a denied check does not stop the download; it goes
                    // ahead without a permission request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        download(weakActivity?.get(), url, userAgent, contentDisposition, mimeType)
                    } else
                        Permissions.request(
                            Permissions.Permission.EXTERNAL_STORAGE,
                            activity,
                            { download(weakActivity?.get(), url, userAgent, contentDisposition, mimeType) },
                            {
                                weakActivity?.get()?.hideProgress()
                                weakActivity?.get()?.showToast(R.string.storage_permission_denied)
                                Log.e(TAG, "Download error - no access to device storage")
                            }
                        )
                }
            }
        }
    }

    /**
     * Returns without enqueuing if the activity is gone or no user is signed in; otherwise builds
     * the request first and enqueues it only once the token refresh succeeds.
     */
    private fun download(
        activity: Activity?,
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String
    ) {
        if (activity == null)
            return

        val user = AppDatabase.getAppDatabase().currentUser ?: return

        val uri = Uri.parse(String.processUrl(url))
        val request =
            DownloadManager
                .Request(uri)
                .apply {
                    allowScanningByMediaScanner()
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    setVisibleInDownloadsUi(true)
                    // The generic binary type is blanked so it is not used when guessing the file
                    // name.
                    val appliedMimeType = if (mimeType == "application/octet-stream") "" else mimeType
                    val filename = URLUtil.guessFileName(url, contentDisposition, appliedMimeType)
                    setTitle(filename)
                    // The guessed name serves both as the notification title and as the file name
                    // inside the public Downloads folder.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    setRequiresCharging(false)
                    setRequiresDeviceIdle(false)
                    // The stored type is derived from the guessed file name, not from the type the
                    // server reported.
                    setMimeType(MimeType.fromUri(Uri.parse(filename))?.asString)
                }

        Log.d(TAG, "getTokenRefresh - DownloadHelper.download - update jsession cookie")
        // The refresh runs before cookies are read, so the request carries the session cookie it
        // updates; DownloadManager opens its own connection, so the WebView's cookies and user
        // agent must be added as explicit headers.
        RestApiAsync.instance(user.uuid, user.node, true).getTokenRefresh(user.token)
            .waitFor<UserToken>(
                onSuccess = { _ ->
                    weakActivity?.get()?.let {
                        val cookies = CookieManager.getInstance().getCookie(url)
                        request.addRequestHeader("Cookie", cookies)
                        request.addRequestHeader("User-Agent", userAgent)
                        val downloadId = (it.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                        // Recording the id lets onComplete handle only downloads started here, and
                        // each of them once.
                        downloads.add(downloadId)

                        Log.d(TAG, "Download of URL: $url started with downloadId: $downloadId")
                        it.showToast(R.string.download_toast_message)
                    }
                },
                onError = {
                    weakActivity?.get()?.hideProgress()
                    weakActivity?.get()?.showToast(it.localizedMessage)
                    Log.e(TAG, "Download error: $it")

                    if (it is TokenError) {
                        Log.d(TAG, "ReloginRequiredEvent")
                        // On a TokenError the user is asked for the password again through the
                        // application event bus.
                        BaseApplication.instance.eventBus.post(PasswordRequiredEvent())
                    }
                }
            )
    }

    companion object {

        private const val TAG = "DownloadHelper"

        /**
         * Weak so it does not keep a destroyed activity alive; null until the first download
         * starts.
         */
        private var weakActivity: WeakReference<MainActivity>? = null
        /**
         * Synchronized because ids are added from the token callback and removed in the broadcast
         * receiver, which can run on different threads.
         */
        private val downloads: MutableList<Long> = Collections.synchronizedList(ArrayList<Long>())

        @JvmStatic
        fun startListenBroadcasts(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    onComplete,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED
                )
            } else
                context.registerReceiver(
                    onComplete,
                    IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                )
        }

        @JvmStatic
        fun stopListenBroadcasts(context: Context) {
            // Throws IllegalArgumentException if the receiver is not registered on this context,
            // so call it only after startListenBroadcasts.
            context.unregisterReceiver(onComplete)
        }

        @JvmStatic
        fun adjustVMPolicy() {
            // Replaces the VM-wide StrictMode policy with one that detects nothing, so, for
            // example, handing a file Uri to another app no longer raises a violation.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }

        private val onComplete: BroadcastReceiver =
            object : BroadcastReceiver() {
                // Progress is hidden for any completion broadcast, even one for a download this
                // class did not enqueue.
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                        weakActivity?.get()?.hideProgress()

                        with(intent) {
                            // A broadcast with no id yields 0L, which is not in downloads, so it
                            // ends in the final error log.
                            val downloadId = getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
                            // remove takes the boxed Long as an element, not an index, and reports
                            // whether it was found, so a repeated broadcast for the same id is
                            // only logged.
                            if (downloads.remove(downloadId)) {
                                val downloadManager = (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                                val (downloadStatus, downloadReason) = downloadManager.downloadStatus(downloadId)
                                val downloadMessage = downloadReason.message()
                                when (downloadStatus) {
                                    DownloadManager.STATUS_PENDING ->
                                        Log.e(TAG, "Download status pending with: $downloadMessage")
                                    DownloadManager.STATUS_RUNNING ->
                                        Log.d(TAG, "Download status running with: $downloadMessage")
                                    DownloadManager.STATUS_PAUSED ->
                                        Log.e(TAG, "Download status paused with: $downloadMessage")
                                    DownloadManager.STATUS_FAILED -> {
                                        Log.e(TAG, "Download status fails with: $downloadMessage")
                                        context.showToast(R.string.download_failed_toast_message)
                                    }
                                    DownloadManager.STATUS_SUCCESSFUL -> {
                                        Log.d(TAG, "Download status successful")
                                        val mimeType = downloadManager.downloadMimeType(downloadId)
                                        val uriOfTheFile = downloadManager.downloadLocalUri(downloadId)
                                        if (mimeType != null && uriOfTheFile != null)
                                            // Opening is skipped when the type or local Uri is
                                            // unknown, or when File.from gives null.
                                            File.from(mimeType, uriOfTheFile)?.open()
                                    }
                                    else ->
                                        Log.e(TAG, "Download status unknown with: $downloadMessage")
                                }
                            } else
                                Log.e(TAG, "Download failed to remove downloadId: $downloadId")
                        }
                    }
                }
            }

        /**
         * Turns a COLUMN_REASON value into a log label. Reason codes outside the listed cases,
         * such as the PAUSED_ codes of a paused download, fall through to ERROR_UNKNOWN.
         */
        private fun Int.message(): String =
            when (this) {
                // HTTP "not found" reported as the failure reason
                HttpURLConnection.HTTP_NOT_FOUND -> "ERROR_FILE_NOT_FOUND"
                DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
                DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                else -> "ERROR_UNKNOWN"
            }
    }
}
