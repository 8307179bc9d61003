/*
 * Runs a cookie-based login for a user UUID and publishes its progress in loginResult: loading
 * first, then either success with the user or an error. login hands the pending call from
 * LoginServiceAsync.loginWithCookie to waitFor, along with one callback for success and one for an
 * exception. On success the user is stored through AppDatabase.setUser before success is posted.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.errors.printStackTraceIfDebug
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor

class LACLoginViewModel : ViewModel() {
    private val _loginResult = MutableLiveData<Result<UserData>>()
    /**
     * Observers get a read-only view, so only this class posts results.
     */
    val loginResult: LiveData<Result<UserData>> get() = _loginResult

    fun login(baseUrl: String, userUUID: String) {
        val service = LoginServiceAsync

        // postValue allows posting from any thread. Several posts made before the main thread runs
        // are merged into the last one, so an observer can miss loading when the result arrives
        // quickly.
        _loginResult.postValue(Result.loading())
        waitFor(UserData::class,
            service.loginWithCookie(baseUrl, userUUID),
            success = { userData ->
                AppDatabase.getAppDatabase().setUser(userData, true)
                _loginResult.postValue(Result.success(userData))
            },
            exception = { exception ->
                exception.printStackTraceIfDebug()
                _loginResult.postValue(Result.error(exception.getWebAppError()))
            })
    }

    companion object {
        private const val TAG = "LACLoginViewModel"
    }
}
