/*
 * Requests a password reset and fetches a reCAPTCHA site key from a node's REST API, publishing
 * each outcome as a Result on its own LiveData. Each public method first posts a loading state,
 * then starts the REST call in an async coroutine on the IO dispatcher and hands the Deferred to
 * waitFor with a success and an error callback. Both responses arrive as untyped maps and are
 * narrowed to String-to-String maps before use.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class ULForgotViewModel : ViewModel() {

    private val _forgotResult = MutableLiveData<Result<Map<String, String>>>()
    val forgotResult: LiveData<Result<Map<String, String>>>
        get() = _forgotResult

    private val _recaptchaKeyResult = MutableLiveData<Result<String>>()
    val recaptchaKeyResult: LiveData<Result<String>>
        get() = _recaptchaKeyResult

    fun forgot(nodeUrl: String, username: String, locale: String, recaptcha: String) {
        // Loading is posted before the request starts so observers see it ahead of any success or
        // error; postValue is usable from any thread.
        _forgotResult.postValue(Result.loading())

        waitFor(Map::class, CoroutineScope(Dispatchers.IO).async {
            RestApiAsync.instance(nodeUrl).restorePassword(username, locale, recaptcha).await()
        }, {
            // Every key and value is cast to String, so a response containing any non-string entry
            // makes the cast throw.
            val map = it.entries.associate { entry -> entry.key as String to entry.value as String }
            _forgotResult.postValue(Result.success(map))
        },
            { ex ->
                Log.e(TAG, "User forgot password failed: ${ex.message}")
                _forgotResult.postValue(Result.error(ex.getWebAppError()))
            })
    }

    fun getRecaptchaKey(nodeUrl: String) {
        _recaptchaKeyResult.postValue(Result.loading())

        waitFor(Map::class, CoroutineScope(Dispatchers.IO).async {
            RestApiAsync.instance(nodeUrl).getRecaptchaKey().await()
        }, {
            val map = it.entries.associate { entry -> entry.key as String to entry.value as String }
            // Only the recaptchaAndroidKeyId entry matters; a response without it is reported as
            // WebAppError.unknown instead of a success.
            if (map.containsKey("recaptchaAndroidKeyId"))
                _recaptchaKeyResult.postValue(Result.success(map["recaptchaAndroidKeyId"]!!))
            else
                _recaptchaKeyResult.postValue(Result.error(WebAppError.unknown))
        },
            { ex ->
                Log.e(TAG, "User forgot password failed: ${ex.message}")
                _recaptchaKeyResult.postValue(Result.error(ex.getWebAppError()))
            })
    }

    companion object {
        private val TAG = "ULForgotViewModel"
    }
}
