/*
 * On CREATE, makes the layout's show_help button visible and wires it to open the new-user help
 * through ActivityRouter; every other state is ignored.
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

class FooterHelpPlugin(
    activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                // Once the weak reference is cleared, this returns and leaves the button
                // untouched.
                val compositeActivity = activity.get() ?: return
                // The layout must contain show_help, because the lookup result is used without a
                // null check.
                compositeActivity.findViewById<Button>(R.id.show_help).run {
                    visibility = View.VISIBLE
                    setOnClickListener { ActivityRouter.openHelpNewUser(compositeActivity) }
                }
            }
            else -> {}
        }
    }
}
