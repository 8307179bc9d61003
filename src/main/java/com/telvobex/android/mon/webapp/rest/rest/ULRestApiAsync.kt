/*
 * Fetches node lists for a username through a REST client, choosing the remote host from app
 * config and running the blocking request on the IO dispatcher.
 */
package com.telvobex.android.mon.webapp.rest.rest

import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.errors.RestError
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.ULNodeListResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ULRestApiAsync private constructor(private val restApi: ULRestApi) {

    fun getNodes(
        username: String
    ): Deferred<List<ULNodeListResponse>> {
        return CoroutineScope(Dispatchers.IO).async {
            // With AppConfig.isCL150() true the request goes to the cl150 host, otherwise to the
            // default one.
            val remoteHost = if (AppConfig.isCL150()) "ul-cl150.pl" else "ul.pl"

            val call = restApi.getNodes(remoteHost, username)
            val response = call.execute()

            // A non-successful response and, below, a missing body both become RestError, which
            // await rethrows.
            if (!response.isSuccessful) {
                throw RestError(response)
            }

            return@async response.body() ?: throw RestError(response)
        }
    }

    companion object {

        fun instance(testEnvironment: Boolean): ULRestApiAsync =
            ULRestApiAsync(
                ServerApi.newULRestApiInstance(testEnvironment)
            )
    }
}
