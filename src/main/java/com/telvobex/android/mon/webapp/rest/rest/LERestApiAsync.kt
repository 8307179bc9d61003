/*
 * Wraps a REST client in a coroutine call that looks up libraries by zip code, running the
 * blocking request on the IO dispatcher and turning failures into RestError.
 */
package com.telvobex.android.mon.webapp.rest.rest

import com.telvobex.android.mon.webapp.errors.RestError
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.Library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class LERestApiAsync private constructor(private val restApi: LERestApi) {

    fun getLibraries(
        zipCode: String
    ): Deferred<List<Library>> {
        // Each call makes a fresh scope, so the Deferred is tied to no caller's lifecycle; await
        // rethrows any RestError thrown inside.
        return CoroutineScope(Dispatchers.IO).async {
            val url = "zipe/search/$zipCode"
            val call = restApi.getLibraries(url)
            val response = call.execute()

            if (!response.isSuccessful) {
                throw RestError(response)
            }

            // An empty body is treated like an HTTP failure.
            return@async response.body() ?: throw RestError(response)
        }
    }


    companion object {

        private const val TAG = "LERestApiAsync"

        fun instance(baseUrl: String): LERestApiAsync =
            LERestApiAsync(
                ServerApi.newLERestApiInstance(baseUrl)
            )
    }
}
