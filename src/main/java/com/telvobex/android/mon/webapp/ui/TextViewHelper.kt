/*
 * Fills a TextView with an HTML string resource after plain text substitution and makes its links
 * tappable.
 */
package com.telvobex.android.mon.webapp.ui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.core.text.HtmlCompat

object TextViewHelper {

    @Suppress("DEPRECATION")
    fun updateTextViewWithHtml(
        activity: Activity,
        textViewId: Int,
        stringId: Int,
        placeholderValues: Map<String, String?> = mapOf()
    ) {
        val textView = activity.findViewById<TextView>(textViewId)
        var string = activity.getString(stringId)
        // Each key is replaced literally wherever it occurs, and a null value becomes "undefined";
        // for example {"%name%" -> null} turns "Hi %name%" into "Hi undefined".
        placeholderValues.forEach { (placeholder, value) ->
            val actualValue = value ?: "undefined"
            string = string.replace(placeholder, actualValue)
        }
        textView.text = HtmlCompat.fromHtml(string, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Without LinkMovementMethod the anchor spans are displayed but tapping them does nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
