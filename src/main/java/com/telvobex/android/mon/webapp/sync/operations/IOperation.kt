/*
 * Contract for a chainable step: start() begins it, and the callbacks report how it ends.
 */
package com.telvobex.android.mon.webapp.sync.operations

import com.telvobex.android.mon.webapp.errors.WebAppError

interface IOperation {

    fun onStarted()

    fun onFinished()

    fun onError(error: WebAppError?)

    fun start()
}
