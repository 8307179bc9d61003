/*
 * Handles the login step of a password screen. Login posts a loading state, then waits through
 * waitFor on ULLoginServiceAsync.login, and posts either the returned UserToken or the failure
 * mapped by getWebAppError to loginResult. The mutable LiveData stays private and is exposed
 * read-only.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.errors.printStackTraceIfDebug
import com.telvobex.android.mon.webapp.login.ULLoginServiceAsync
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor

class ULPasswordViewModel: ViewModel(){
    private val _loginResult = MutableLiveData<Result<UserToken>>()

    val loginResult: LiveData<Result<UserToken>>
        get() = _loginResult

    fun login(baseUrl:String, username: String, password: String){
        _loginResult.postValue(Result.loading())
        waitFor(
            UserToken::class,
            ULLoginServiceAsync.login(baseUrl,username, password),
            {
                _loginResult.postValue(Result.success(it))
            },{
                // The stack trace is printed before the exception is reduced to a web-app error
                // for observers.
                it.printStackTraceIfDebug()
                _loginResult.postValue(Result.error(it.getWebAppError()))
            }
        )
    }

    companion object {
        private const val TAG = "ULPasswordViewModel"
    }

}
