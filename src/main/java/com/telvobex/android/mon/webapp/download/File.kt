/*
 * Wraps a downloaded file's URI in a typed object that can open it in another app. from looks up a
 * MimeType from the URI's extension, and the when picks the matching subclass, or null for
 * unsupported types. Each subclass's open passes its MIME string and a "no viewer" message to
 * openExternalViewer.
 */
package com.telvobex.android.mon.webapp.download

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

sealed class File(val mimeType: MimeType, val uri: Uri) {
    abstract fun open()

    companion object {
        fun from(uri: Uri): File? {
            return from(MimeType.fromUri(uri), uri)
        }

        // The when is an exhaustive expression over the enum, so a new MimeType value stops this
        // compiling until it gets a branch here.
        fun from(mime: MimeType?, uri: Uri): File? {
            return when (mime) {
                null -> {
                    null
                }
                MimeType.PDF -> {
                    PDF(mime, uri)
                }
                MimeType.CSV -> {
                    CSV(mime, uri)
                }
                MimeType.PNG, MimeType.JPEG -> {
                    IMG(mime, uri)
                }
            }
        }

        fun openExternalViewer(context: Context, localUri: Uri, mimeType: String, message: String) {
            val target = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(localUri, mimeType)
                // NEW_TASK is required because callers pass the application context rather than an
                // Activity; NO_HISTORY keeps the viewer off the back stack once the user leaves
                // it.
                flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            try {
                context.startActivity(target)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context.applicationContext, message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
