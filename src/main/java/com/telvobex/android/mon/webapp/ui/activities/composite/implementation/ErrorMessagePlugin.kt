/*
 * Shows or clears an error message on a composite activity screen in response to SET and CLEAR
 * error events. On CREATE it looks up the error text view and, when an id was given, an input
 * field, and keeps both in fields that later error events reuse. A non-empty message is rendered
 * as HTML with clickable links, the view is shown, and the input gets an error background. A null
 * or empty message hides the view and restores the normal background. If an error arrives before
 * CREATE, or the layout has no error_textview, the message is shown as a toast instead.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import com.telvobex.android.mon.webapp.util.showToast
import java.lang.ref.WeakReference

class ErrorMessagePlugin(
    activity: WeakReference<CompositeActivity>,
    private val valueEditTextId : Int? = null) : CompositePlugin(activity) {
    /**
     * Stays null until CREATE, or when findViewById finds no error_textview; while null,
     * setErrorDescription shows toasts instead.
     */
    private var errorTextView: TextView? = null
    /**
     * Stays null when no id was passed, so background changes are skipped.
     */
    private var valueEditText: EditText? = null

    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                activity.get()?.let {
                    // Here `it` is the activity, and `id` is the optional input field id.
                    valueEditTextId?.let { id ->
                        valueEditText = it.findViewById(id)
                    }
                    errorTextView = it.findViewById(R.id.error_textview)
                }
            }
            else -> {}
        }
    }

    protected fun setErrorDescription(errorDescription: String?) {
        // Null and "" both take this branch, so an empty SET message looks the same as CLEAR.
        if (errorDescription.isNullOrEmpty()) {
            errorTextView?.text = ""
            errorTextView?.visibility = View.GONE
            valueEditText?.setBackgroundResource(R.drawable.textedit_normal)
        } else {
            // Anchors in the message become URLSpan spans in html. These are the spans that are
            // copied back onto the view's text below.
            val html = HtmlCompat.fromHtml(errorDescription, HtmlCompat.FROM_HTML_MODE_LEGACY)
            errorTextView?.text = html
            errorTextView?.movementMethod = LinkMovementMethod.getInstance()
            // Linkify runs after the text is set because it scans the current text. It removes the
            // links of the message's own anchors, so these are set again. Without an
            // error_textview, the plain string is shown as a toast instead.
            if (null != errorTextView) {
                Linkify.addLinks(errorTextView!!, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES);
                // The cast needs the view's text to be Spannable. Setting a movement method on the
                // TextView above makes it keep its text in that form.
                val text = errorTextView!!.text as Spannable
                // The offsets taken from html still fit the view's text because both hold the same
                // characters. For example, an anchor over characters 10 to 14 is put back on 10 to
                // 14 with its original flags.
                html.getSpans(0, html.length, URLSpan::class.java).forEach {
                    text.setSpan(it, html.getSpanStart(it), html.getSpanEnd(it), html.getSpanFlags(it))
                }
            }
            else
            activity.get()?.let {
                it.showToast(errorDescription)
            }

            // These two lines run in the toast case too: with no error view, the first does
            // nothing, while the input field still turns red.
            errorTextView?.visibility = View.VISIBLE
            valueEditText?.setBackgroundResource(R.drawable.textedit_error)
        }
    }

    override fun onActivityError(errorType: CompositeActivityError, errorText: String?) {
        super.onActivityError(errorType, errorText)
        when (errorType) {
            CompositeActivityError.SET -> {
                setErrorDescription(errorText)
            }
            CompositeActivityError.CLEAR -> {
                // CLEAR reuses the null path, so it hides the message and resets the field
                // background.
                setErrorDescription(null)
            }
        }
    }
}
