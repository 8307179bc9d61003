/*
 * Routes the main web app's WebView events back into MainActivity. Each finished page gets the
 * JavaScript bridge injected and its cookies synced for the current user; placeholder history is
 * trimmed, and node-loaded or logout URLs are reported to the activity. PDF and report links stay
 * in the WebView, where shouldInterceptRequest fetches them through an OkHttp client carrying the
 * user's REST cookies; external links open another app, and help links open HelpActivity. The
 * removePlaceholderNext flag links onPageStarted to a later onPageFinished.
 */
package com.telvobex.android.mon.webapp.ui.web_view_clients

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.rest.HttpClientBuilder
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.ui.activities.HelpActivity
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import com.telvobex.android.mon.webapp.util.isExternalUrlFor
import com.telvobex.android.mon.webapp.util.isHelpUrl
import com.telvobex.android.mon.webapp.util.isLoadingNodeFinished
import com.telvobex.android.mon.webapp.util.isLogoutUrl
import com.telvobex.android.mon.webapp.util.isPDFUrl
import com.telvobex.android.mon.webapp.util.isReportUrl

import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WebAppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    companion object {
        private val TAG = "WebAppWebViewClient"
        /**
         * Only timeouts, failed connects and host lookup failures are treated as lost
         * connectivity.
         */
        private fun isConnectionError(errorCode: Int) = errorCode == ERROR_TIMEOUT ||
                errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP
    }

    /**
     * Set when the empty placeholder page starts loading. Cleared once the next non-placeholder
     * page finishes, and that page wipes the back history that still holds the placeholder.
     */
    private var removePlaceholderNext = false

    /**
     * Besides the shared logout URL check, a URL containing rbdgLogin (case-insensitive) counts as
     * logout only after the node has loaded. Before that, it is not treated as logout.
     */
    private fun isLogoutUrl(url: String) = url.isLogoutUrl() ||
            (url.contains("/game/rbdgLogin", true) && activity.nodeIsLoaded)

    private fun WebResourceError.isConnectionError() = isConnectionError(errorCode)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url == BaseApplication.instance.emptyPageUrl) {
            removePlaceholderNext = true
            Log.d(TAG, "canGoBack - removePlaceholderNext set to true")
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        val cookies = CookieManager.getInstance().getCookie(url)
        Log.d(TAG, "onPageFinished - cookies ${if (cookies.isNullOrEmpty()) "absent" else "present"} for $url")

        // Any finished load ends a back navigation that the activity flagged.
        activity.navigatingBack = false
        Log.d(TAG, "canGoBack - navigatingBack set to false, url: $url")
        val user = AppDatabase.getAppDatabase().currentUser
        // Cookies are copied only when a user is stored. Without one, the WebView cookies are left
        // unsynced.
        if (user != null) {
            SimpleCookieJar.syncWebViewCookiesFor(user.uuid, url)
        }

        if (view == null) {
            super.onPageFinished(view, url)
            return
        }
        view.evaluateJavascript(JSCode.bridge, null)

        // Example: the placeholder starts (flag true), then finishes (skipped because url is the
        // placeholder), then the next real page finishes and clears history. The clear is posted,
        // so it runs after this callback returns.
        if (removePlaceholderNext && url != BaseApplication.instance.emptyPageUrl) {
            Log.d(TAG, "canGoBack - emptyPageUrl should be removed")
            view.post {
                view.clearHistory()
                Log.d(TAG, "canGoBack - history is cleared")
            }
            removePlaceholderNext = false
            Log.d(TAG, "canGoBack - removePlaceholderNext set to false")
        }

        val currentUrl = view.url
        Log.d(TAG, "onPageFinished: $currentUrl")

        BaseApplication.instance.isNetworkAvailable()

        currentUrl?.let {
            // The nodeIsLoaded check stops onLoadingNodeFinished from running again while that
            // flag stays set. The logout check has no such guard and fires on every matching
            // finish.
            if (it.isLoadingNodeFinished() && !activity.nodeIsLoaded) {
                activity.onLoadingNodeFinished()
            }

            if (isLogoutUrl(it)) {
                activity.onLogout()
            }
        }

        super.onPageFinished(view, currentUrl)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        error?.let {
            // Other errors are ignored, so this class never marks the connection as restored.
            if (it.isConnectionError()) {
                SessionKeeper.setConnectionStatus(ConnectionStatus.NO_CONNECTION)
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        val error = BaseApplication.context.getString(R.string.webview_error, request?.url, errorResponse?.reasonPhrase)
        Log.e(TAG, error)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        if (url == null) {
            super.onLoadResource(view, url)
            return
        }

        Log.d(MainActivity.TAG, "onLoadResource: $url")

        // Logout is also detected on subresource loads, so a logout request made by a script or
        // frame reaches the activity without waiting for a page finish.
        if (isLogoutUrl(url)) {
            activity.onLogout()
        }

        super.onLoadResource(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) {
            return super.shouldOverrideUrlLoading(view, request as WebResourceRequest)
        }
        // Without a current node the external-link check cannot run, so every URL is left to the
        // WebView.
        if (activity.currentNode == null) {
            return super.shouldOverrideUrlLoading(view, request)
        }
        val urlStr = request.url.toString()
        Log.d(MainActivity.TAG, "shouldOverrideUrlLoading: $urlStr")
        return when {
            // Order matters: PDF and report URLs are checked before the external test. They
            // therefore stay in the WebView for shouldInterceptRequest and are never sent to
            // another app. External URLs containing node-by-uuid also stay inside.
            urlStr.isPDFUrl() -> super.shouldOverrideUrlLoading(view, request)
            urlStr.isReportUrl() -> super.shouldOverrideUrlLoading(view, request)
            urlStr.isExternalUrlFor(activity.currentNode!!) && !urlStr.contains("node-by-uuid") -> {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(urlStr)
                    activity.startActivity(this)
                }
                true
            }
            urlStr.isHelpUrl() -> {
                Intent(activity, HelpActivity::class.java).apply {
                    putExtra("help_url", urlStr)
                    activity.startActivity(this)
                }
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Called on a WebView background thread, so the blocking execute call runs off the UI
        // thread while progress calls are launched on the main dispatcher. Returning null lets the
        // WebView load the request itself, as happens without a user or for any URL that is
        // neither PDF nor report.
        if (request == null) return null

        val url = request.url ?: return null
        val user = AppDatabase.getAppDatabase().currentUser ?: return null

        Log.d(MainActivity.TAG, "shouldInterceptRequest: $url")

        if(url.toString().isPDFUrl() || url.toString().isReportUrl()) {
            CoroutineScope(Dispatchers.Main).launch {
                activity.showProgress()
            }
            val domain = url.host!!
            Log.d("shouldInterceptRequest", "Handles PDF: $url domain: $domain")
            // A download client is built per request for the URL's host, using the user's REST
            // cookie jar. The WebView's own request headers are copied onto the OkHttp request.
            val client = HttpClientBuilder.buildDownloadClient(domain, SimpleCookieJar.restCookieJarFor(user.uuid))

            val headers = request.requestHeaders.toHeaders()
            val req = Request.Builder()
                .get()
                .url(url.toString())
                .headers(headers)
                .build()

            // Progress is hidden both after a response and on an exception. On an exception, null
            // hands the request back to the WebView.
            val response = try {
                client.newCall(req).execute().apply {
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.hideProgress()
                    }
                }
            } catch(e: Exception) {
                CoroutineScope(Dispatchers.Main).launch {
                    activity.hideProgress()
                }
                Log.e("shouldInterceptRequest", "Request exception: ${e.localizedMessage}")
                return null
            }

            val body = response.body
            // A non-2xx response or a missing body is closed here and answered with null.
            // Otherwise the body stream stays open and is handed to the WebView, which reads it.
            if (!response.isSuccessful || body == null) {
                Log.e("shouldInterceptRequest", "Response not successful or body null")
                response.close()
                return null
            }
            Log.d("shouldInterceptRequest", "Body length = ${body.contentLength()}")
            // Each header's value list is joined into one string, because WebResourceResponse
            // takes a single value per header name.
            return WebResourceResponse(
                body.contentType()!!.type,
                "UTF-8",
                response.code,
                "OK",
                response.headers.toMultimap().mapValues { it.value.joinToString(separator = ";")
                },
                body.byteStream()
            )
        }

        return null
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Without a current node the load is cancelled. With one, only a test node accepts the
        // certificate error.
        if (activity.currentNode == null) {
            handler?.cancel()
            return
        }
        if (ServerApi.isTestNode(activity.currentNode!!)) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }
}
