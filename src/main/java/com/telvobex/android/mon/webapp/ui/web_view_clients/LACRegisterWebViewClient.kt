/*
 * Drives the WebView on the LAC registration screen. After each page finishes, it injects the
 * JavaScript bridge, and when the WebView's own URL matches the finished URL it shows the WebView
 * and hides the progress indicator. Connection-type load failures set the shared SessionKeeper
 * status to NO_CONNECTION, and HTTP errors are only logged. SSL errors are allowed through only
 * when the activity's current node is a test node.
 */
package com.telvobex.android.mon.webapp.ui.web_view_clients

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
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.ui.activities.LACRegisterActivity

internal class LACRegisterWebViewClient(private val activity: LACRegisterActivity) : WebViewClient() {

    companion object {
        private val TAG = "LACRegisterWebViewClient"
        /**
         * Only timeouts, failed connects and failed host lookups count as lost connectivity; every
         * other WebViewClient error code returns false.
         */
        private fun isConnectionError(errorCode: Int) = errorCode == ERROR_TIMEOUT ||
                errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP
    }

    /**
     * Lets a WebResourceError reuse the companion check through its errorCode.
     */
    private fun WebResourceError.isConnectionError() = isConnectionError(errorCode)

    override fun onPageFinished(view: WebView?, url: String?) {
        val cookies = CookieManager.getInstance().getCookie(url)
        Log.d(TAG, "onPageFinished - cookies ${if (cookies.isNullOrEmpty()) "absent" else "present"} for $url")

        if (view == null) {
            super.onPageFinished(view, url)
            return
        }
        // Runs on every finished page, because a new page load discards JavaScript evaluated on
        // the previous one.
        view.evaluateJavascript(JSCode.bridge, null)

        val currentUrl = view.url
        Log.d(TAG, "onPageFinished: $currentUrl")

        when {
            // The page is revealed only when the WebView's current URL equals the finished one. A
            // finish event for a URL the WebView has since left keeps the progress indicator
            // showing.
            currentUrl != null && currentUrl == url -> {
                activity.showWebView()
                activity.hideProgress()
            }
        }

        super.onPageFinished(view, currentUrl)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        error?.let {
            // Other errors are ignored, and nothing in this class sets the status back once it is
            // NO_CONNECTION.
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

        Log.d(TAG, "onLoadResource: $url")

        super.onLoadResource(view, url)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // On a test node the failing certificate is accepted. On any other node the load is
        // cancelled and the page stays unloaded.
        if (ServerApi.isTestNode(activity.currentNode)) {
            handler?.proceed()
        } else {
            handler?.cancel()
        }
    }
}
