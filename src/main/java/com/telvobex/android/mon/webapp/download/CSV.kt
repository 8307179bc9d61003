/*
 * Opens a downloaded CSV file in an external app, passing a message to show when no viewer is
 * available.
 */
package com.telvobex.android.mon.webapp.download

import android.net.Uri

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R

class CSV(mimeType: MimeType, uri: Uri) : File(mimeType, uri) {

    override fun open() {
        val applicationContext = BaseApplication.context.applicationContext
        openExternalViewer(applicationContext, uri, mimeType.asString, applicationContext.getString(R.string.nocsvviewer_toast_message))
    }
}
