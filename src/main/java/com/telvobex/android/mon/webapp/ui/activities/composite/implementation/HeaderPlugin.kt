/*
 * On CREATE, fills the selected-node description and sets up the button for choosing a different
 * node, both from intent extras. The has_more_nodes flag picks between two description templates
 * and also decides whether the button is shown. TextViewHelper fills the username and node title
 * into the chosen template. Clicking the button finishes this activity.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.os.Build
import android.view.View
import android.widget.Button
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import java.lang.ref.WeakReference

class HeaderPlugin(
    activity: WeakReference<CompositeActivity>
) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                val compositeActivity = activity.get() ?: return
                // The `!!` makes the username extra a precondition: without it, CREATE throws a
                // NullPointerException.
                val user = compositeActivity.intent.getStringExtra("username")!!
                val node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    compositeActivity.intent.getParcelableExtra("node", ULNode::class.java)
                } else
                @Suppress("DEPRECATION")
                    compositeActivity.intent.getParcelableExtra<ULNode>("node")
                // A missing extra counts as false, which gives the single-node text and a hidden
                // button.
                val hasMoreNodes = compositeActivity.intent.getBooleanExtra("has_more_nodes", false)
                // The map keys are the literal placeholders in the templates. The username passes
                // through ulUsernameClean first, and a missing node leaves the title empty.
                TextViewHelper.updateTextViewWithHtml(compositeActivity, R.id.ul_description_selected_node,
                    if (hasMoreNodes) R.string.ul_description_selected_node
                    else R.string.ul_description_single_node,
                    mapOf("[username]" to user.ulUsernameClean,
                        "[node_title]" to (node?.title ?: "")))
                compositeActivity.findViewById<Button>(R.id.ul_button_different_node).run {
                    visibility = if (hasMoreNodes) View.VISIBLE else View.GONE
                    // finish() only closes this activity; no node is picked here.
                    setOnClickListener { compositeActivity.finish() }
                }
            }
            else -> {}
        }
    }
}
