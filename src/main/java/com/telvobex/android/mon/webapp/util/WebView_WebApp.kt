/*
 * Sets up and resets the app's WebViews. configureSettings turns on JavaScript, DOM storage and
 * autoplay and extends the user agent. The configure* functions attach the download listener, page
 * client or chrome client bound to the given activity. clear stops and wipes the view before
 * showing an empty page, and loadUrlWithXUserAgent repeats the user agent in a request header.
 */
package com.telvobex.android.mon.webapp.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.download.DownloadHelper
import com.telvobex.android.mon.webapp.ui.activities.LACRegisterActivity
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import com.telvobex.android.mon.webapp.ui.web_view_clients.LACRegisterWebViewClient
import com.telvobex.android.mon.webapp.ui.web_view_clients.WebAppWebChromeClient
import com.telvobex.android.mon.webapp.ui.web_view_clients.WebAppWebViewClient

fun WebView.configureSettings(context: Context, usingPWA: Boolean = true) {
    settings.apply {
        javaScriptEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        domStorageEnabled = true
        mediaPlaybackRequiresUserGesture = false
        // Appends "|" and the app's own agent to the existing string, so each call adds another
        // suffix; ViewUtils.isTablet chooses the tablet variant.
        userAgentString += "|${AppConfig.getUserAgent(
            usingPWA = usingPWA, isTablet = ViewUtils.isTablet(context)
        )}"
    }
}

fun WebView.configureDownloadListener(activity: MainActivity) {
    setDownloadListener(DownloadHelper(activity))
}

fun WebView.configureWebClient(activity: MainActivity) {
    webViewClient = WebAppWebViewClient(activity)
}

fun WebView.configureRegisterWebClient(activity: LACRegisterActivity) {
    webViewClient = LACRegisterWebViewClient(activity)
}

fun WebView.configureChromeClient(activity: MainActivity) {
    val mainLayout = activity.findViewById<View>(R.id.mainLayout)
    val fullScreenVideoLayout = activity.findViewById<ViewGroup>(R.id.fullScreenVideoLayout)
    webChromeClient = WebAppWebChromeClient(
        mainLayout, fullScreenVideoLayout
    ).apply {
        // Entering full screen adds FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON; leaving clears only
        // those two bits with and-not, which keeps every other window flag.
        onToggledFullscreen = { isFSVisible ->
            when (isFSVisible) {
                true -> {
                    activity.window.attributes.apply {
                        flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                        flags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        // The edited flags take effect only once the attributes are assigned back
                        // to the window.
                        activity.window.attributes = this
                    }
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                }
                else -> {
                    activity.window.attributes.apply {
                        flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                        flags = flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                        activity.window.attributes = this
                    }
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
        }
    }
}

// region clear
fun WebView.clear(isLogout: Boolean = false) {
    stopLoading()
    clearFormData()
    clearSslPreferences()
    // Only a logout also drops the disk cache and the back history; a plain clear keeps both.
    if (isLogout) {
        this.clearCache(true)
        this.clearHistory()
    }
    loadUrl(BaseApplication.instance.emptyPageUrl)
}
// endregion

fun WebView.loadUrlWithXUserAgent(url: String?) {
    // A null url returns without loading; the header carries the view's current user agent,
    // including any suffix added by configureSettings.
    loadUrl(url?: return, mapOf("X-User-Agent" to settings.userAgentString))
}
