/*
 * Shows a clear icon at the end of one EditText, found by id when the host activity reaches
 * CREATE, and hides the icon while the field is empty. Setup loads the field and the drawable into
 * shared fields. updateClearButton then sets the icon for the current text. initControls adds a
 * watcher that reruns updateClearButton after every edit, and a touch listener that empties the
 * field when a touch is released over the icon.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import java.lang.ref.WeakReference

class TextEditClearPlugin (activity: WeakReference<CompositeActivity>, private val valueEditTextId: Int? = null) : CompositePlugin(activity) {
    private var valueEditText : EditText? = null
    private var clearDrawable : Drawable? = null

    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                    // Initialize
                    val compositeActivity = getActivity().get() ?: return
                    // With no id, valueEditText stays null and every later call on it is skipped
                    // by the safe calls.
                    valueEditTextId?.let{
                        valueEditText = compositeActivity.findViewById(valueEditTextId)
                    }
                    // If getDrawable returns null, clearDrawable stays null and the end slot is
                    // filled with null even for non-empty text, so no icon appears.
                    clearDrawable = ContextCompat.getDrawable(compositeActivity, R.drawable.ic_clear)?.apply {
                        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                    }

                    // Initialize the control
                    updateClearButton()
                    // updateClearButton runs first because the watcher added here fires only on
                    // later edits, so any text already in the field would otherwise show no icon.
                    initControls()
            }
            else -> {}
        }
    }

    private fun updateClearButton() {
        if (valueEditText?.text?.isNotEmpty() == true) {
            valueEditText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, clearDrawable, null)
        } else {
            valueEditText?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
    }

    private fun initControls() {
        valueEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateClearButton()
            }
        })

        // Clear the text when the end drawable is tapped
        valueEditText?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val editText = valueEditText ?: return@setOnTouchListener false
                // Index 2 is the end slot of the start, top, end, bottom array. updateClearButton
                // empties it for empty text, so in that case the touch is passed on.
                val drawableEnd = editText.compoundDrawablesRelative[2] ?: return@setOnTouchListener false

                // The tap zone runs from the icon's start edge to the view's end. With width 400,
                // paddingEnd 16 and a 48-wide icon, a release at x >= 336 clears; right to left,
                // where the end is on the left, a release at x <= 64.
                val touchArea = editText.width - editText.paddingEnd - drawableEnd.intrinsicWidth
                // In a right-to-left layout the end is on the left, so the zone is measured from x
                // = 0 instead.
                val onIcon = if (editText.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                    event.x <= editText.paddingEnd + drawableEnd.intrinsicWidth else event.x >= touchArea
                if (onIcon) {
                    // Clearing fires afterTextChanged, which removes the icon.
                    editText.text?.clear()
                    // performClick runs any click listener and accessibility handling for the
                    // touch this listener consumes.
                    v.performClick()
                    return@setOnTouchListener true
                }
            }
            // Other events, and releases away from the icon, return false so the EditText still
            // moves the cursor and handles selection.
            false
        }
    }
}
