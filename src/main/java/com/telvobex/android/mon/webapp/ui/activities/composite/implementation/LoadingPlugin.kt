/*
 * Shows a progress dialog while the activity is loading. The dialog is created on CREATE, shown
 * with the wait_dialog_message text on LOADING_START, and hidden on LOADING_FINISH. CREATE must
 * come before either loading state.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.WebAppProgressDialog
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class LoadingPlugin(
    activity: WeakReference<CompositeActivity>
) : CompositePlugin(activity) {
    /**
     * Assigned only on CREATE. A loading state that arrives first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressDialog: WebAppProgressDialog

    override fun onActivityState(state: CompositeActivityState) {
        // If the weak reference is cleared, every state is ignored, including LOADING_FINISH, so
        // the dialog is not hidden then.
        activity.get()?.let {
            when(state) {
                CompositeActivityState.CREATE -> {
                    progressDialog = WebAppProgressDialog(it)
                }
                CompositeActivityState.LOADING_START -> {
                    progressDialog.show(it.getString(R.string.wait_dialog_message))
                }
                CompositeActivityState.LOADING_FINISH -> {
                    progressDialog.hide()
                }
                else -> {}
            }
        }
    }
}
