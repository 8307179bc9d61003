/*
 * Handles only CREATE, which the activity applies after its content view is set, and then wires
 * ul_button_back_to_login. A tap brings the username screen forward with CLEAR_TOP and SINGLE_TOP,
 * reusing one that is already open, and finishes the current screen so it is not left behind it.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.view.View
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

/**
 * On CREATE, reveals ul_button_back_to_login, which returns to the username screen and closes this
 * one.
 */
class BackToLoginPlugin(
    activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                // If the activity is already gone, nothing happens.
                val compositeActivity = activity.get() ?: return
                compositeActivity.findViewById<View>(R.id.ul_button_back_to_login).run {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        ActivityRouter.openInitial(compositeActivity, clearHistory = false)
                        compositeActivity.finish()
                    }
                }
            }
            else -> {}
        }
    }
}
