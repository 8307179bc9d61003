/*
 * Shows a fixed description text and keeps the username and node taken from the launching intent.
 * It adds five plugins in its initializer, among them HeaderPlugin and BackToLoginPlugin. The
 * plugins are registered before the base class's onCreate runs.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Build
import android.os.Bundle

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackToLoginPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HeaderPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin

import java.lang.ref.WeakReference

class ULNodeRedirectActivity : CompositeActivity() {
    /**
     * Null until onCreate, and still null afterwards if the intent has no "username" extra.
     */
    var username: String? = null
    /**
     * Null until onCreate. It also stays null when the "node" extra is missing, since neither
     * branch below throws on absence.
     */
    var node: ULNode? = null

    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
        addCompositePlugin(BackToLoginPlugin(WeakReference(this)))
    }

    override fun getContentView(): Int = R.layout.activity_ul_node_redirect

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        username = intent.getStringExtra("username")
        // Uses the typed getParcelableExtra on API 33 and later, and the deprecated untyped one
        // before that. Both give null when the extra is missing.
        node =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("node", ULNode::class.java)
            } else {
                @Suppress("deprecation")
                intent.getParcelableExtra("node")
            }

        // No placeholder map is passed, so the description is shown without username substitution.
        TextViewHelper.updateTextViewWithHtml(this,
                                            R.id.ul_node_redirect_description,
                                            R.string.ul_node_redirect_description)
    }
}
