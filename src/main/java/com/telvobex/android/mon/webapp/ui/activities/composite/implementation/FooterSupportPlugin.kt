/*
 * On CREATE, makes the layout's contact_support button visible and wires it to open the support
 * web page through ActivityRouter; every other state is ignored.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.view.View
import android.widget.Button
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class FooterSupportPlugin(
    activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                // A cleared weak reference makes this return, so the button keeps its layout
                // state.
                val compositeActivity = activity.get() ?: return
                compositeActivity.findViewById<Button>(R.id.contact_support).run {
                    visibility = View.VISIBLE
                    // The support URL comes from the login_contact_support_url string resource and
                    // is read on each click, not at CREATE.
                    setOnClickListener { ActivityRouter.openWebPage(compositeActivity, compositeActivity.getString(R.string.login_contact_support_url)) }
                }
            }
            else -> {}
        }
    }
}
