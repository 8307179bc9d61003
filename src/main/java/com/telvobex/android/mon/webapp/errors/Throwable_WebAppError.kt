/*
 * Throwable extensions that are callable from Java as WebAppErrorKt. getWebAppError passes a
 * WebAppError through unchanged and turns anything else into a new unknown error.
 */
@file:JvmName("WebAppErrorKt")

package com.telvobex.android.mon.webapp.errors

import com.telvobex.android.mon.webapp.BuildConfig

fun Throwable.getWebAppError(): WebAppError {
    return (this as? WebAppError) ?: WebAppError.unknown
}

fun Throwable.printStackTraceIfDebug() {
    if(BuildConfig.DEBUG)  {
        this.printStackTrace()
    }
}
