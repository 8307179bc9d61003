/*
 * Sends session data for one user through SessionTimeService and reports the result through the
 * base class callbacks. Those callbacks notify the listener and start the next operation. A
 * companion flag shared by every instance stops a second send from starting while one is running.
 * The flag is set before the request and cleared in both callback branches.
 */
package com.telvobex.android.mon.webapp.sync.operations.impl

import android.util.Log

import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.session.SessionTimeService
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.sync.OperationListener
import com.telvobex.android.mon.webapp.sync.operations.AbstractOperation
import com.telvobex.android.mon.webapp.sync.operations.IOperation

class SendSessionsOperation(
    private val user: UserData,
    listener: OperationListener? = null,
    nextOperation: IOperation? = null
) : AbstractOperation(listener, nextOperation) {

    companion object {
        private const val TAG = "SendSessionsOperation"
        // Shared by all instances so only one send runs at a time
        private var inProgress: Boolean = false
    }

    override fun execute() {
        // When a send is already running, this returns without calling onFinished or onError, so
        // neither the listener nor the next operation hears from this instance.
        if (inProgress) {
            Log.i(TAG, "Already in progress")
            return
        }
        Log.i(TAG, "Started")
        inProgress = true
        SessionTimeService.sendSessionData(user, object : SessionTimeService.OperationCallback {
            override fun onFinished() {
                this@SendSessionsOperation.onFinished()
                inProgress = false
                Log.i(TAG, "Finished successfully")
            }

            override fun onError(e: Throwable) {
                // The Throwable is converted with getWebAppError so listeners receive the app's
                // own error type.
                this@SendSessionsOperation.onError(e.getWebAppError())
                inProgress = false
                Log.i(TAG, "Finished with error: ${e.message}")
            }
        })
    }
}
