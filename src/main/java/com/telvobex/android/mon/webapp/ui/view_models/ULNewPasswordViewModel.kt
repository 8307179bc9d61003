/*
 * Runs the two network steps of a new-password screen, logging in and submitting a new password
 * with a ticket, and publishes each outcome as its own LiveData for a screen to observe. Each
 * public call first posts a loading state, then hands a deferred request to waitFor together with
 * a handler that posts success and a handler that posts the error mapped by getWebAppError. The
 * two flows share no state, and the class does not order them.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.errors.printStackTraceIfDebug
import com.telvobex.android.mon.webapp.login.ULLoginServiceAsync
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ULNewPasswordViewModel: ViewModel(){

    private val _loginResult = MutableLiveData<Result<UserToken>>()
    private val _newPasswordResult = MutableLiveData<Result<Map<String, String>>>()

    /**
     * Exposed read-only so that only this class can post states.
     */
    val loginResult: LiveData<Result<UserToken>>
        get() = _loginResult

    val newPasswordResult: LiveData<Result<Map<String, String>>>
        get() = _newPasswordResult


    fun login(baseUrl:String, username: String, password: String){
        _loginResult.postValue(Result.loading())
        waitFor(
            UserToken::class,
            ULLoginServiceAsync.login(baseUrl,username, password),
            {
                _loginResult.postValue(Result.success(it))
            },{
                it.printStackTraceIfDebug()
                _loginResult.postValue(Result.error(it.getWebAppError()))
            }
        )
    }

    fun newPassword(baseUrl: String, ticket: String, password: String){
        // Loading is posted first so the screen can show progress until one of the handlers posts
        // the outcome.
        _newPasswordResult.postValue(Result.loading())

        // The request runs in a fresh IO-dispatcher scope rather than viewModelScope, so clearing
        // the ViewModel does not cancel it; the same password is passed as both of the first two
        // arguments.
        waitFor(
            Map::class,
            CoroutineScope(Dispatchers.IO).async { RestApiAsync.instance(baseUrl).newPassword(password, password, ticket).await()},
            {
                // The response comes back as an untyped Map, so every key and value is cast to
                // String into a new map; a non-String entry throws ClassCastException inside this
                // handler.
                val map = mutableMapOf<String, String>()
                it.forEach {
                    map[it.key as String] = it.value as String
                }

                Log.i(TAG, "User change password response")
                _newPasswordResult.postValue(Result.success(map))
            },{
                Log.e(TAG, "User change password failed: ${it.message}")
                _newPasswordResult.postValue(Result.error(it.getWebAppError()))
            }
        )
    }

    companion object {
        private const val TAG = "ULNewPasswordViewModel"
    }

}
