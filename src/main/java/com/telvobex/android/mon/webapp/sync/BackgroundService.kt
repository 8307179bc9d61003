/*
 * An Android service that, on each start command, reads a serialized UserData from the intent
 * extras, builds an operation for that user and runs it on one background thread. composeIntent
 * builds an intent carrying the extras that onStartCommand reads. The executor is created in
 * onCreate and shut down in onDestroy, so work can be queued only between those two calls.
 */
package com.telvobex.android.mon.webapp.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.sync.operations.IOperation
import com.telvobex.android.mon.webapp.sync.operations.impl.SendSessionsOperation
import com.telvobex.android.mon.webapp.util.Assert
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class BackgroundService : Service() {

    private lateinit var executor: ScheduledExecutorService

    override fun onCreate() {
        super.onCreate()
        // With a single thread, operations from consecutive start commands run one after another
        // and never in parallel.
        executor = Executors.newSingleThreadScheduledExecutor()
    }

    override fun onDestroy() {
        // shutdown lets operations that are already queued finish but rejects any new ones.
        executor.shutdown()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val userData: UserData? = intent.extras?.getSerializable(USER_DATA_KEY) as UserData?
        val resultReceiver: ResultReceiver? = intent.extras?.getParcelable(
            BACKGROUND_SERVICE_RESULT_RECEIVER_KEY
        )

        if (userData == null) {
            // If the user data is missing, nothing is queued.
            Assert.failure("UserData is null")
        } else {
            start(userData, resultReceiver)
        }
        // START_NOT_STICKY tells the system not to recreate the service to redeliver this intent
        // if the process is killed.
        return START_NOT_STICKY
    }

    private fun start(userData: UserData, resultReceiver: ResultReceiver?) {
        val operations: IOperation = prepareOperationChain(userData)

        // prepareOperationChain runs on the calling thread, and only start() runs on the executor
        // thread.
        executor.execute() {
            operations.start()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients can only start this service, not bind to it.
        return null
    }

    private fun prepareOperationChain(
        userData: UserData
    ): IOperation {

        return SendSessionsOperation(
            user = userData
        )
    }

    companion object {

        private const val TAG = "BackgroundService"

        private const val BACKGROUND_SERVICE_RESULT_RECEIVER_KEY =
            "BACKGROUND_SERVICE_RESULT_RECEIVER_KEY"
        private const val USER_DATA_KEY = "USER_DATA_KEY"

        fun composeIntent(
            context: Context,
            userData: UserData,
            resultReceiver: ResultReceiver? = null
        ): Intent {

            val intent = Intent(context, BackgroundService::class.java)

            // The 3 is only an initial capacity hint for the bundle; the keys put here are the
            // ones onStartCommand reads back.
            val extras = Bundle(3).apply {
                putParcelable(BACKGROUND_SERVICE_RESULT_RECEIVER_KEY, resultReceiver)
                putSerializable(USER_DATA_KEY, userData)
            }

            intent.putExtras(extras)
            return intent
        }
    }
}
