/*
 * Stand-in for name.cpr.VideoEnabledWebChromeClient, a small WebChromeClient that plays a page's
 * video in full screen; no registry here serves it. It does the same: when the page asks for its
 * custom (video) view, the activity's normal view is hidden and the video view shown in the given
 * ViewGroup, and back again when the page leaves full screen; onToggledFullscreen hears of each.
 */
package name.cpr

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

open class VideoEnabledWebChromeClient(
    private val activityNonVideoView: View,
    private val activityVideoView: ViewGroup
) : WebChromeClient() {

    var onToggledFullscreen: ((Boolean) -> Unit)? = null

    private var videoViewCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        activityNonVideoView.visibility = View.INVISIBLE
        activityVideoView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activityVideoView.visibility = View.VISIBLE
        videoViewCallback = callback
        onToggledFullscreen?.invoke(true)
    }

    override fun onHideCustomView() {
        val callback = videoViewCallback ?: return
        videoViewCallback = null
        activityVideoView.visibility = View.INVISIBLE
        activityVideoView.removeAllViews()
        activityNonVideoView.visibility = View.VISIBLE
        callback.onCustomViewHidden()
        onToggledFullscreen?.invoke(false)
    }
}
