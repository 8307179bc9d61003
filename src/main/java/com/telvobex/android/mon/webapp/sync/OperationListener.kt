/*
 * Callbacks for an operation's start, its error (which may be null) and its finish.
 */
package com.telvobex.android.mon.webapp.sync

import com.telvobex.android.mon.webapp.errors.WebAppError

interface OperationListener {

    fun onStart()

    fun onError(error: WebAppError?)

    fun onFinish()
}
