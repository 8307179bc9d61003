/*
 * When the host activity reaches CREATE, sets its toolbar_title TextView to titleResId, which
 * defaults to the login toolbar title; every other state is ignored.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.widget.TextView
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class ToolbarPlugin(activity: WeakReference<CompositeActivity>, private val titleResId: Int = R.string.login_toolbar_title) : CompositePlugin(activity) {
    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                // If the activity has already been collected, the title is left unchanged.
                val compositeActivity = getActivity().get() ?: return
                (compositeActivity.findViewById<TextView>(R.id.toolbar_title) as TextView).setText(titleResId)
            }
            else -> {}
        }
    }
}
