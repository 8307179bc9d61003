/*
 * Debug-logs a message followed by the calling thread's name.
 */
package com.telvobex.android.mon.webapp.util

import android.util.Log

object LogUtils {
    fun logThreadInfo(tag: String, message: String) {
        Log.d(tag, "$message on thread ${Thread.currentThread().name}")
    }
}
