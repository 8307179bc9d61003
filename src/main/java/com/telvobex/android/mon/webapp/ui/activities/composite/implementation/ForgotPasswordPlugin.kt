/*
 * On CREATE, reads a username, a ULNode and a node URL from the launching intent and derives one
 * node URL from them. The forgot-password button is shown only when that URL exists. A click
 * passes the username and URL to ActivityRouter.openULForgot. Both values are fixed at CREATE and
 * captured by the click listener.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.os.Build
import android.view.View
import android.widget.Button
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class ForgotPasswordPlugin(
    activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                val compositeActivity = activity.get() ?: return
                val username = compositeActivity.intent.getStringExtra("username")
                // On API 33 (TIRAMISU) and newer, the typed getParcelableExtra overload is used;
                // older versions fall back to the deprecated untyped call.
                val node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    compositeActivity.intent.getParcelableExtra("node", ULNode::class.java)
                } else
                @Suppress("DEPRECATION")
                    compositeActivity.intent.getParcelableExtra<ULNode>("node")
                // The node's base URL takes precedence over the explicit node URL extra
                val implicitNode = compositeActivity.intent.getStringExtra("node_url").let { url ->
                    node?.baseUrl ?: url
                }
                compositeActivity.findViewById<Button>(R.id.ul_button_forgot_password).run {
                    // Visibility depends only on the URL, not on the username. With a node URL but
                    // no username extra, the button is shown but a click does nothing.
                    visibility = if (implicitNode != null) View.VISIBLE else View.GONE
                    setOnClickListener {
                        // Inside this lambda, node is the chosen URL string, not the ULNode read
                        // above.
                        implicitNode?.let { node ->
                            username?.let {
                                ActivityRouter.openULForgot(
                                    compositeActivity, username, node
                                )
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
