/*
 * Extension functions that hide the soft keyboard, either from an activity's focused view or from
 * a given view's window.
 */
@file:JvmName("HideKeyboardPluginKt")

package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    // When nothing has focus, a new View is created that is never attached, so its windowToken is
    // null.
    hideKeyboard(currentFocus ?: View(this))
}

fun Context.hideKeyboard(view: View) {
    val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    im.hideSoftInputFromWindow(view.windowToken, 0)
}
