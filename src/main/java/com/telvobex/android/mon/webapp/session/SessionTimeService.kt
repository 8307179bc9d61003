/*
 * Uploads stored session records to a REST service and, once the upload succeeds, deletes them
 * from the local database. The user-based overload reads that user's sessions and builds a
 * RestApiAsync client for the user. It then hands both to the list-based overload, wrapping the
 * caller's callback in one that deletes the sent rows and logs their total active time first. The
 * list-based overload blocks the calling thread until the report completes. On failure the
 * caller's onError is called and the rows are not deleted.
 */
package com.telvobex.android.mon.webapp.session

import android.util.Log
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.Session
import com.telvobex.android.mon.webapp.storage.entity.UserData
import kotlinx.coroutines.runBlocking

class SessionTimeService {

    interface OperationCallback {
        fun onFinished()

        fun onError(e: Throwable)
    }

    companion object {
        private val TAG = SessionTimeService::class.java.simpleName

        /**
         * An empty list makes no network call and reports onFinished straight away.
         */
        fun sendSessionData(sessions: List<Session>, rest: RestApiAsync, callback: OperationCallback? = null) {
            if (sessions.isEmpty()) {
                Log.i(TAG, "No sessions in DB")
                callback?.onFinished()
                return
            }
            // onFinished runs inside the try, so an exception thrown by the callback, such as a
            // failed delete, is also routed to onError.
            runBlocking {
                try {
                    rest.reportSessions(sessions).await()
                    callback?.onFinished()
                } catch (t: Throwable) {
                    callback?.onError(t)
                }
            }
        }

        fun sendSessionData(user: UserData, callback: OperationCallback? = null) {
            val appDatabase = AppDatabase.getAppDatabase()
            val sessions = appDatabase.userSessions(user)
            val rest = RestApiAsync.instance(user.uuid, user.node, true)
            sendSessionData(sessions, rest, object : OperationCallback{
                override fun onFinished() {
                    // delete all sessions from this user
                    var totalTime = 0L
                    // Sums activeTime over the sent rows, so sessions of 120 and 300 log 420 s,
                    // and deletes each row one at a time.
                    sessions.forEach {
                        totalTime += it.activeTime
                        AppDatabase.getAppDatabase().deleteSession(it)
                    }
                    Log.i(TAG, "Sent to service $totalTime s in ${sessions.size} sessions")
                    callback?.onFinished()
                }

                override fun onError(e: Throwable) {
                    Log.e(TAG, "Unable to send sessions: ${e.message}")
                    callback?.onError(e)
                }
            })
        }
    }
}
