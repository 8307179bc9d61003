/*
 * Base class for chained operations. start() logs, notifies the listener and then runs the
 * subclass's execute(). The subclass must later call onFinished() or onError(). Either one
 * notifies the listener and starts the next operation, so the chain continues even after an error.
 */
package com.telvobex.android.mon.webapp.sync.operations

import android.util.Log

import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.sync.OperationListener

abstract class AbstractOperation(
    private var listener: OperationListener? = null,
    private var nextOperation: IOperation? = null
) : IOperation {

    override fun onStarted() {
        Log.i(this::class.java.simpleName, "started")
        listener?.onStart()
    }

    override fun onFinished() {
        Log.i(this::class.java.simpleName, "finished")
        listener?.onFinish()
        nextOperation?.start()
    }

    override fun onError(error: WebAppError?) {
        Log.e(this::class.java.simpleName, error?.message.toString())
        listener?.onError(error)
        // Routing errors through onFinished means the listener gets onError followed by onFinish.
        onFinished()
    }

    override fun start() {
        onStarted()
        execute()
    }

    protected abstract fun execute()
}
