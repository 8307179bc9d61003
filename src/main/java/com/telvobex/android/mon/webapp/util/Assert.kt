/*
 * Throws AssertionError with the given message whenever failure is called.
 */
package com.telvobex.android.mon.webapp.util

object Assert {
    fun failure(message: String) {
        throw AssertionError(message)
    }
}
