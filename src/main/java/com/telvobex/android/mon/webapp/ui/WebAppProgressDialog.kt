/*
 * Wraps a single non-cancelable ProgressDialog. show creates and displays one only when none is
 * open. hide dismisses it and clears the reference so a later show can build a new one.
 */
package com.telvobex.android.mon.webapp.ui

import android.app.ProgressDialog
import android.content.Context

import com.telvobex.android.mon.webapp.R

class WebAppProgressDialog(private val context: Context) {

    private var currentProgressDialog: ProgressDialog? = null

    fun show(message: String) {
        // A show call while a dialog is open is ignored, including its message.
        if (currentProgressDialog != null) return
        currentProgressDialog = ProgressDialog(context, R.style.DialogTheme)
        currentProgressDialog?.apply {
            setCancelable(false)
            setMessage(message)
            show()
        }
    }

    fun hide() {
        currentProgressDialog?.also {
            it.dismiss()
            currentProgressDialog = null
        }
    }

}
