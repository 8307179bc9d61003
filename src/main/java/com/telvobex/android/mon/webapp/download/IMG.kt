/*
 * Opens PNG or JPEG files in an external image viewer, showing a localized toast when no app can
 * display them.
 */
package com.telvobex.android.mon.webapp.download

import android.net.Uri
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R

class IMG(mimeType: MimeType, uri: Uri): File(mimeType, uri) {
    override fun open() {
        openExternalViewer(
            BaseApplication.context.applicationContext,
            uri,
            mimeType.asString,
            BaseApplication.context.applicationContext.getString(R.string.noimgviewer_toast_message)
        )
    }
}
