/*
 * Locks the host activity to portrait when it is created on a device that ViewUtils.isTablet does
 * not report as a tablet. The activity is reached through a weak reference.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.content.pm.ActivityInfo
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import com.telvobex.android.mon.webapp.util.ViewUtils
import java.lang.ref.WeakReference

class OrientationPlugin(activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {
    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                // Only CREATE sets the orientation, and tablets keep whatever orientation they
                // have. The safe call skips the change if the activity has already been collected.
                if (!ViewUtils.isTablet(activity.get())) {
                    activity.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            else -> {
            }
        }
    }

}
