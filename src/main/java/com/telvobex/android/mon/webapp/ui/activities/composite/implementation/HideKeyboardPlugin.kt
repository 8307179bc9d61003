/*
 * On CREATE, adds a click listener to main_layout that hides the soft keyboard through
 * Activity.hideKeyboard. Only clicks that reach main_layout itself trigger it; other states are
 * ignored.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.view.ViewGroup
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class HideKeyboardPlugin(
    activity: WeakReference<CompositeActivity>
) : CompositePlugin(activity) {
    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                val compositeActivity = activity.get()
                // Both lookups are null-safe, so a cleared activity or a layout without
                // main_layout simply gets no listener.
                compositeActivity?.findViewById<ViewGroup>(R.id.main_layout)?.run {
                    setOnClickListener {
                        // The weak reference is read again at click time instead of holding the
                        // activity, so clicks after it is collected do nothing.
                        activity.get()?.hideKeyboard()
                    }
                }
            }
            else -> {}
        }
    }
}
