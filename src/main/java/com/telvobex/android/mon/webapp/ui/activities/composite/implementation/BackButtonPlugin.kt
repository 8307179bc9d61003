/*
 * Acts only on CREATE, which the activity applies after setting its content view, so button_back
 * is found in the inflated layout; all other states are ignored.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.view.View
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

/**
 * On CREATE, reveals the toolbar's button_back, which acts as the system back, so the screen's own
 * back callbacks still run.
 */
class BackButtonPlugin(
    activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when(state) {
            CompositeActivityState.CREATE -> {
                // If the activity has already been collected, nothing is set up.
                val compositeActivity = activity.get() ?: return
                // The layout must contain button_back, or this lookup fails.
                compositeActivity.findViewById<View>(R.id.button_back).run {
                    visibility = View.VISIBLE
                    setOnClickListener { compositeActivity.onBackPressedDispatcher.onBackPressed() }
                }
            }
            else -> {}
        }
    }
}
