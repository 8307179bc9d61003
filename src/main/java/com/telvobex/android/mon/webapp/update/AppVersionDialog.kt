/*
 * Builds and shows a non-cancelable alert with a plain-text title and an HTML body inside a scroll
 * view, and returns the dialog already visible. The OK button and the optional store button each
 * log an analytics event. The store button opens storeUrl through an ACTION_VIEW intent. The
 * optional onDismiss callback runs on any dismissal. After layout, the body is capped at a quarter
 * of the screen height.
 */
package com.telvobex.android.mon.webapp.update

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.analytics.FAHelper

class AppVersionDialog {
    companion object{

        val TAG: String get() = this::class.java.simpleName

        fun show(
            context: Context,
            messageHeader: String,
            messageBody: String,
            showStoreButton: Boolean,
            storeUrl: String,
            onDismiss: (() -> Unit)? = null,
        ) : AlertDialog {

            val messageView = TextView(context).apply {
                text = HtmlCompat.fromHtml(messageBody, HtmlCompat.FROM_HTML_MODE_LEGACY)
                // LinkMovementMethod is what makes anchor tags in the HTML body respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
                // Padding is in raw pixels, with none at the bottom.
                setPadding(40, 40, 40, 0)
                setBackgroundColor(resources.getColor(R.color.base_Grey_Light, context.theme))
                setTextColor(resources.getColor(R.color.theme_Text_Main, context.theme))
                setLinkTextColor(resources.getColor(R.color.theme_Text_Link, context.theme))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }

            val scrollView = ScrollView(context).apply {
                isFillViewport = true
                addView(messageView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
            }

            val builder = AlertDialog.Builder(context, R.style.HTMLDialogTheme)
                .setTitle(messageHeader)
                .setView(scrollView)
                .setCancelable(false)
                .setNegativeButton("OK") { di, _ ->
                    FAHelper.logEvent(TAG, "AppVersionInfo_ok")
                    di.dismiss()
                }

            if(showStoreButton){
                // AlertDialog closes itself after a button click, so this path also reaches
                // onDismiss.
                builder.setPositiveButton("Go To Google Play") { _, _ ->
                    FAHelper.logEvent(TAG, "AppVersionInfo_update")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                    context.startActivity(intent)
                }
            }

            val dialog = builder.create()

            if (onDismiss != null) {
                dialog.setOnDismissListener {
                    onDismiss.invoke()
                }
            }

            // Showing first attaches the scroll view, so the posted block can read a measured
            // height.
            dialog.show()

            // Limit the message area to a quarter of the screen height
            scrollView.post {
                // For example, on a 2000-pixel-tall screen the cap is 500, so an 800-pixel body
                // shrinks to 500 and scrolls, while a 300-pixel body stays as it is.
                val maxHeight = (context.resources.displayMetrics.heightPixels * 0.25).toInt()
                if (scrollView.height > maxHeight) {
                    scrollView.layoutParams.height = maxHeight
                    scrollView.requestLayout()
                }
            }

            return dialog
        }
    }
}
