/*
 * Drives the login screens by looking up a user's nodes and exchanging an SSO ticket or JWT for a
 * UserToken, all through ULLoginServiceAsync. Each call posts a loading state, then passes the
 * service's async result to waitFor with success and error callbacks that post a Result to
 * LiveData. The ticket and JWT flows share one LiveData and one pair of handlers, so an observer
 * of ssoResult cannot tell which flow produced a value.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.errors.printStackTraceIfDebug
import com.telvobex.android.mon.webapp.login.ULLoginServiceAsync
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor

class ULLoginViewModel : ViewModel() {

    private val _loginResult = MutableLiveData<Result<List<ULNode>>>()
    val loginResult: LiveData<Result<List<ULNode>>>
        get() = _loginResult

    private val _ssoResult = MutableLiveData<Result<UserToken>>()
    val ssoResult: LiveData<Result<UserToken>>
        get() = _ssoResult

    fun getNodes(username: String, baseUrl: String? = null) {
        _loginResult.postValue(Result.loading())

        // The result is checked only as a List, so filterIsInstance keeps just the ULNode elements
        // and silently drops anything else.
        waitFor(List::class, ULLoginServiceAsync.getNodes(username, baseUrl),
            { _loginResult.postValue(Result.success(it.filterIsInstance<ULNode>())); },
            { ex: Throwable ->
                ex.printStackTraceIfDebug()
                _loginResult.postValue(Result.error(ex.getWebAppError()))
            })
    }

    fun getTokenCodeByTicket(baseUrl: String, ticket: String) {
        _ssoResult.postValue(Result.loading())

        waitFor(UserToken::class, ULLoginServiceAsync.getTokenCodeByTicket(baseUrl, ticket),
            { processGetTokenCodeOnResult(baseUrl, it) },
            { ex: Throwable -> processGetTokenCodeOnError(ex) })
    }

    fun getTokenCodeByJWT(baseUrl: String, jwt: String) {
        _ssoResult.postValue(Result.loading())

        waitFor(UserToken::class, ULLoginServiceAsync.getTokenCodeByJWT(baseUrl, jwt),
            { processGetTokenCodeOnResult(baseUrl, it) },
            { ex: Throwable -> processGetTokenCodeOnError(ex) })
    }

    private fun processGetTokenCodeOnResult(baseUrl: String, result: UserToken) {
        _ssoResult.postValue(Result.success(result))
    }

    /**
     * Shared by both SSO flows: the throwable is mapped to a WebAppError so observers get the same
     * error type whichever call failed.
     */
    private fun processGetTokenCodeOnError(ex: Throwable) {
        ex.printStackTraceIfDebug()
        _ssoResult.postValue(Result.error(ex.getWebAppError()))
    }

    companion object {
        private val TAG = "ULLoginViewModel"
    }
}
