/*
 * Extension functions that look up a single download by id in DownloadManager to read its status
 * and reason, its MIME type as a MimeType, and its local file Uri. Each query's cursor is closed
 * by use, and a missing row yields a failure pair or null instead of a value.
 */
package com.telvobex.android.mon.webapp.download

import android.app.DownloadManager
import android.net.Uri

/**
 * Reads the first row of the id-filtered query; the pair is status first, then reason.
 */
fun DownloadManager.downloadStatus(downloadId: Long): Pair<Int, Int> {
    query(DownloadManager.Query().apply { setFilterById(downloadId) }).use {
        if (it.moveToFirst()) {
            val statusIndex = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val reasonIndex = it.getColumnIndex(DownloadManager.COLUMN_REASON)

            return Pair(it.getInt(statusIndex), it.getInt(reasonIndex))
        }
        // An unknown or removed id reads as a failed download with an unknown reason.
        return Pair(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN)
    }
}

fun DownloadManager.downloadMimeType(downloadId: Long): MimeType? {
    val mimeType = getMimeTypeForDownloadedFile(downloadId)
    // The manager's type string is turned into a MimeType, so the result is null when
    // MimeType.fromString yields no match.
    return MimeType.fromString(mimeType)
}

fun DownloadManager.downloadLocalUri(downloadId: Long): Uri? {
    query(DownloadManager.Query().apply { setFilterById(downloadId) }).use {
        if (it.moveToFirst()) {
            val status = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // Only a successful download has a usable local Uri; any other status, or an absent
            // column, gives null.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                val localUriIndex = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                if (localUriIndex >= 0) {
                    val localUri = it.getString(localUriIndex)
                    return Uri.parse(localUri)
                }
            }
        }
        return null
    }
}
