package com.telvobex.android.mon.webapp.ui.activities.composite

import android.content.Intent
import androidx.annotation.StringRes
import com.telvobex.android.mon.webapp.util.showToast
import java.lang.ref.WeakReference

/**
 * One piece of a composite screen's behaviour. It holds its activity only weakly and reacts to the
 * states, errors, new intents and activity results the activity hands on.
 */
abstract class CompositePlugin(@JvmField protected val activity: WeakReference<CompositeActivity>) {

    protected val TAG: String = javaClass.simpleName

    fun getActivity(): WeakReference<CompositeActivity> = activity

    open fun onActivityState(state: CompositeActivityState) {}

    open fun onActivityError(errorType: CompositeActivityError, errorText: String?) {}

    open fun onNewIntent(intent: Intent) {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {}

    protected fun showToast(@StringRes resId: Int) {
        activity.get()?.showToast(resId)
    }
}
