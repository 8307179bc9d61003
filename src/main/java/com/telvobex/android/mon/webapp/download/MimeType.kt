/*
 * Maps between the four supported file types and their MIME strings. fromUri and fromFilename take
 * the extension, ask the system MimeTypeMap for its MIME type, and narrow that to these four
 * through fromString. For example, "report.pdf" gives "pdf", then "application/pdf", then PDF.
 * Unknown extensions, or MIME types outside the four, give null.
 */
package com.telvobex.android.mon.webapp.download

import android.net.Uri
import android.webkit.MimeTypeMap

enum class MimeType {
    PDF,
    CSV,
    PNG,
    JPEG;

    /**
     * This string is the type set on the viewing Intent in File.openExternalViewer.
     */
    val asString: String
        get() {
            return when (this) {
                PDF -> "application/pdf"
                CSV -> "text/csv" // official text/csv, alternative: text/comma-separated-values
                PNG -> "image/png"
                JPEG -> "image/jpeg"
            }
        }

    companion object {
        fun fromUri(uri: Uri): MimeType? {
            return MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.let { ext ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).let { MimeType.fromString(it) }
            }
        }

        fun fromFilename(filename: String): MimeType? {
            return MimeTypeMap.getFileExtensionFromUrl(filename)?.let { ext ->
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).let { MimeType.fromString(it) }
            }
        }

        /**
         * Both CSV spellings give CSV, so calling asString on the result can differ from the
         * input: "text/comma-separated-values" comes back as "text/csv".
         */
        fun fromString(value: String?): MimeType? {
            return when (value) {
                PDF.asString -> PDF
                CSV.asString -> CSV
                "text/comma-separated-values" -> CSV // not the official mime type
                PNG.asString -> PNG
                JPEG.asString -> JPEG
                else -> null
            }
        }
    }
}
