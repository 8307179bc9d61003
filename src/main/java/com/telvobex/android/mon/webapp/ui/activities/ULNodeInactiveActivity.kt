/*
 * Shows a screen that reads a username string and a ULNode parcelable from the intent extras and
 * fills its description view with HTML from a string resource. The navigation and layout plugins
 * are added at construction, and getContentView supplies the layout.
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

class ULNodeInactiveActivity : CompositeActivity() {

    /**
     * Both are filled from the "username" and "node" extras in onCreate, and each is null when its
     * extra is absent.
     */
    var username: String? = null
    var node: ULNode? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        username = intent.getStringExtra("username")
        // The typed getParcelableExtra overload exists from API 33 onward. Older versions use the
        // deprecated untyped overload, which the Suppress annotation covers.
        node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("node", ULNode::class.java)
        } else {
            intent.getParcelableExtra("node")
        }

        TextViewHelper.updateTextViewWithHtml(
            this, R.id.ul_node_inactive_description, R.string.ul_node_inactive_description
        )
    }

    /**
     * Registered at construction, so the plugins are in place before onCreate runs.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
        addCompositePlugin(BackToLoginPlugin(WeakReference(this)))
    }

    override fun getContentView(): Int = R.layout.activity_ul_node_inactive
}
