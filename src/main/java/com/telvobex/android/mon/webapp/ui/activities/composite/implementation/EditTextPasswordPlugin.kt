package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

/**
 * A password field with a button that clears it and one that shows or hides the password. The
 * views are looked up in the container when one is given (so two fields can share the same ids),
 * else in the whole activity.
 */
class EditTextPasswordPlugin private constructor(
    activity: WeakReference<CompositeActivity>,
    private val containerId: Int?,
    private val editTextId: Int,
    private val clearButtonId: Int,
    private val toggleButtonId: Int,
) : CompositePlugin(activity) {

    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                val compositeActivity = activity.get() ?: return
                val root: View = containerId?.let { compositeActivity.findViewById(it) }
                    ?: compositeActivity.window.decorView
                val editText = root.findViewById<EditText>(editTextId)
                val clearButton = root.findViewById<View>(clearButtonId)
                val toggleButton = root.findViewById<View>(toggleButtonId)

                clearButton.setOnClickListener { editText.text.clear() }
                toggleButton.setOnClickListener {
                    val hidden = editText.transformationMethod is PasswordTransformationMethod
                    editText.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
                    editText.setSelection(editText.text.length)
                }
            }
            else -> {}
        }
    }

    companion object {
        fun fromViewsId(activity: WeakReference<CompositeActivity>, editTextId: Int, clearButtonId: Int, toggleButtonId: Int) =
            EditTextPasswordPlugin(activity, null, editTextId, clearButtonId, toggleButtonId)

        /**
         * The container holds a password, a button_clear_text and a button_password_toggle.
         */
        fun fromContainerId(activity: WeakReference<CompositeActivity>, containerId: Int) =
            EditTextPasswordPlugin(activity, containerId, R.id.password, R.id.button_clear_text, R.id.button_password_toggle)
    }
}
