/*
 * Opens PDF files in an external viewer, showing a localized toast when no installed app can
 * display PDFs.
 */
package com.telvobex.android.mon.webapp.download

import android.net.Uri
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R

class PDF(mimeType: MimeType, uri: Uri): File(mimeType, uri) {
    override fun open() {
        openExternalViewer(
            BaseApplication.context.applicationContext,
            uri,
            mimeType.asString,
            BaseApplication.context.applicationContext.getString(R.string.nopdfviewer_toast_message)
        )
    }
}
