/*
 * Exposes a blocking REST client as coroutine Deferreds, each running a synchronous execute()
 * inside async. Every call builds its request, checks the response and, on failure, turns it into
 * a CelaError and throws it through throw_. That is also where an unknown activation code is
 * announced on the event bus before the throw. The device id is read once when the instance is
 * built, and instances come from the companion factory.
 */
package com.telvobex.android.mon.webapp.rest.cela

import android.support.annotation.NonNull
import com.telvobex.android.mon.webapp.ApplicationData
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.errors.CelaError
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.Repository
import com.telvobex.android.mon.webapp.rest.entity.RepositoryCredentials
import com.telvobex.android.mon.webapp.storage.entity.UserData
import events.CelaNonExistingCodeEvent
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async

class CelaApiAsync private constructor(
        private val celaApi: CelaApi,
        private val user: UserData,
        private val deviceId: String = ApplicationData.getDeviceId()
)
{

    companion object {
        /**
         * The same user builds the client and is the one carried by any posted event.
         */
        fun instance(@NonNull user: UserData) : CelaApiAsync =
                CelaApiAsync(
                        celaApi = ServerApi.newCelaApiInstance(user),
                        user = user)
    }

    /**
     * Awaiting the result rethrows the CelaError; a successful call ignores the response body and
     * yields Unit.
     */
    fun authorize(activationCode: String) : Deferred<Unit> = async {
        CelaApi.AuthorizeData(activationCode, deviceId).let {
            celaApi.authorize(it).execute().let {
                if (!it.isSuccessful) {
                    throw_(CelaError.errorFromResponse(it))
                }
            }
        }
    }

    fun resources(activationCode: String) : Deferred<List<Repository>> = async {
        celaApi.getResources(activationCode).execute().let {
            if (!it.isSuccessful) {
                throw_(CelaError.errorFromResponse(it))
            }
            // A successful response with a null body still throws, so the list is never taken from
            // null.
            it.body()?: throw_(CelaError.errorFromResponse(it))
        }.let {
            it.repositories
        }
    }

    /**
     * Node and password come from the user passed here, while a posted event carries the user
     * given at construction.
     */
    fun credentials(user: UserData) : Deferred<RepositoryCredentials> = async {
        CelaApi.GetCredentialsData(
                user.node,
                user.validPassword,
                deviceId).let {
            celaApi.getCredentials(it).execute().let {
                if (!it.isSuccessful) {
                    throw_(CelaError.errorFromResponse(it))
                }
                it.body()?: throw_(CelaError.errorFromResponse(it))
            }
        }
    }

    // Announces unknown activation codes on the event bus, then throws the error.
    private fun throw_(error: CelaError) : Nothing {

        // Only the non-existent-code error posts an event; every other code is thrown silently.
        when (error.code) {
            CelaError.CelaErrorCode.ERROR_CODE_NON_EXISTENT_CODE -> {
                BaseApplication.instance.eventBus.post(CelaNonExistingCodeEvent(user))
            }
            else -> { }
        }
        throw error
    }
}
