/*
 * A confirmation screen shown after an email step, with toolbar, back button, header, support
 * footer and back-to-login plugins added at construction. onCreate reads the boolean "email_sent"
 * extra and fills the same description view with HTML from one of two strings. One string confirms
 * that the email was sent and the other covers the case where none was. The layout comes from
 * getContentView, which CompositeActivity uses in its own onCreate.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Bundle
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackToLoginPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HeaderPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import java.lang.ref.WeakReference

class ULEmailSentActivity: CompositeActivity() {

    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(BackToLoginPlugin(WeakReference(this)))
    }

    override fun getContentView(): Int {
        return R.layout.activity_ul_email_sent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra counts as false, so the screen then shows the no-email description.
        if (intent.getBooleanExtra("email_sent", false)) {
            TextViewHelper.updateTextViewWithHtml(
                this, R.id.ul_email_sent_description, R.string.ul_email_sent_description
            )
        } else {
            TextViewHelper.updateTextViewWithHtml(
                this, R.id.ul_email_sent_description, R.string.ul_email_sent_no_email_description
            )
        }
    }
}
