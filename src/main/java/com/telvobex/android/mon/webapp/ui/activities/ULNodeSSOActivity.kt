/*
 * Shows a description text and a button that opens the intent's node portal URL through
 * ActivityRouter. The button is hidden when AppConfig.isCL150() is true. The username and node are
 * read from intent extras in onCreate. The click handler reads node when the button is tapped, not
 * when it is set up.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HeaderPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.util.getWordCase

import java.lang.ref.WeakReference

class ULNodeSSOActivity : CompositeActivity() {
    /**
     * Null until onCreate, and null afterwards if the "username" extra is missing.
     */
    var username: String? = null
    /**
     * Read by the button's click handler. If it is null, a tap does nothing.
     */
    var node: ULNode? = null

    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
    }

    override fun getContentView(): Int = R.layout.activity_ul_node_sso

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        username = intent.getStringExtra("username")
        // Typed lookup on API 33 and later, and the deprecated untyped one otherwise. A missing
        // extra leaves node null rather than throwing.
        node =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("node", ULNode::class.java)
            } else {
                @Suppress("deprecation")
                intent.getParcelableExtra("node")
            }

        TextViewHelper.updateTextViewWithHtml(this,
                                            R.id.ul_node_sso_description,
                                            R.string.ul_node_sso_description)

        val btn = findViewById<Button>(R.id.ul_node_sso_button)
        // Uses GONE rather than INVISIBLE, so the hidden button takes up no layout space.
        btn.visibility = if(AppConfig.isCL150()) View.GONE else View.VISIBLE
        // The label is the portal string resource after it has passed through getWordCase.
        btn.text = getString(R.string.ul_node_sso_button_portal).getWordCase()
        btn.setOnClickListener { view ->
            node?.let {
                ActivityRouter.openWebPage(this, it.portalURL)
            }
        }
    }
}
