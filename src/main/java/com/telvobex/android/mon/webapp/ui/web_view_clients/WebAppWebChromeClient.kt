/*
 * Grants microphone access to web pages. If a permission request includes audio capture, only that
 * resource is granted and any other requested resource is dropped. Requests without audio, or null
 * requests, fall through to the parent class.
 */
package com.telvobex.android.mon.webapp.ui.web_view_clients

import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest

import name.cpr.VideoEnabledWebChromeClient

internal class WebAppWebChromeClient(activityNonVideoView: View, activityVideoView: ViewGroup) :
    VideoEnabledWebChromeClient(activityNonVideoView, activityVideoView) {

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) {
            super.onPermissionRequest(request)
            return
        }

        for (permission in request.getResources()) {
            when {
                permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, ignoreCase = true) -> {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    return
                }
            }
        }

        super.onPermissionRequest(request)
    }
}
