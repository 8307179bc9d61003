/*
 * Asks LoginServiceAsync to suspend the user's session and waits for the result with waitFor.
 * Success goes to onFinished and failure to onError. The base class calls onFinished after
 * onError, so the next operation in the chain runs in either case.
 */
package com.telvobex.android.mon.webapp.sync.operations.impl

import android.util.Log

import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.sync.OperationListener
import com.telvobex.android.mon.webapp.sync.operations.AbstractOperation
import com.telvobex.android.mon.webapp.sync.operations.IOperation
import com.telvobex.android.mon.webapp.util.waitFor

class SuspendOperation(
    private val userData: UserData,
    listener: OperationListener? = null,
    nextOperation: IOperation? = null
) : AbstractOperation(listener, nextOperation) {

    companion object {
        private const val TAG = "SuspendOperation"
    }

    override fun execute() {
        waitFor(LoginServiceAsync.suspend(userData), {
            Log.i(TAG, "Session is successfully suspended")
            onFinished()
        }, {
            Log.e(TAG, "Unable to suspend session: ${it.message}")
            // The failure is converted with getWebAppError before it reaches the listener.
            onError(it.getWebAppError())
        })
    }
}
