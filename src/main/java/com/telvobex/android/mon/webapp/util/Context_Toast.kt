package com.telvobex.android.mon.webapp.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.showToast(@StringRes resId: Int) {
    showToast(getString(resId))
}

/**
 * Callable from any thread: the toast is shown on the main thread.
 */
fun Context.showToast(message: String?) {
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
