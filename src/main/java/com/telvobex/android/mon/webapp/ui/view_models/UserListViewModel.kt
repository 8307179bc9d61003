/*
 * Backs a user list screen. It exposes the stored users and the current user straight from
 * AppDatabase, and it posts the results of deleting or selecting a user through private LiveData.
 * Deleting tries to refresh the token and unsubscribe from push before removing the local row.
 * Selecting logs in again when the network is up, and otherwise falls back to local data under
 * offline rules.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.errors.ApplicationError
import com.telvobex.android.mon.webapp.errors.RestError
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor
import events.PasswordRequiredEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class UserListViewModel: ViewModel(){

    private val _loginResult = MutableLiveData<Result<UserData>>()
    private val _userDeleteResult = MutableLiveData<Result<Boolean>>()

    /**
     * Loaded lazily, so the database is first touched when the list is observed.
     */
    val users: LiveData<List<UserData>> by lazy {
        AppDatabase.getAppDatabase().allUsersData
    }
    val selectedUser: LiveData<UserData?> by lazy {
        AppDatabase.getAppDatabase().currentUserData
    }

    val loginResult: LiveData<Result<UserData>>
        get() = _loginResult

    val userDeleteResult: LiveData<Result<Boolean>>
        get() = _userDeleteResult

    fun deleteUser(userData: UserData){
        waitFor(
            Unit::class,
            CoroutineScope(Dispatchers.IO).async {
                // Without a push token, the block returns early and counts as success, so the user
                // is still deleted locally.
                val token = Settings.instance.getPushToken() ?: return@async
                val api = RestApiAsync.instance(userData.uuid, userData.node)
                try {
                    Log.d(TAG, "getTokenRefresh - UserListViewModel.deleteUser")
                    // The token is refreshed before unsubscribing; a failure here skips the
                    // unsubscribe.
                    api.getTokenRefresh(userData.token).await()
                    api.unsubscribePush(token).await()
                } catch (e: RestError) {
                    // A forbidden or missing user still lets the local deletion go on
                    if (e.code != 403) throw e
                } catch (e: TokenError) {
                    // Like a 403, a missing user is tolerated. Any other error is rethrown,
                    // reaches the failure handler and leaves the local row in place.
                    if (e.value != TokenError.TokenErrorValue.USER_MISSING) throw e
                }
            },{

                Log.i(TAG, "User was unsubscribed from push")
                // The local row is deleted only after the remote step succeeds or fails in a
                // tolerated way.
                AppDatabase.getAppDatabase().deleteUser(userData.uuid)
                _userDeleteResult.postValue(Result.success(true))
            },{
                Log.e(TAG, "User unsubscribe failed: ${it.message}")
                _userDeleteResult.postValue(Result.error(it.getWebAppError()))
            }
        )
    }

    fun selectUser(userData: UserData){
        if (BaseApplication.instance.isNetworkAvailable()) {
            _loginResult.postValue(Result.loading())
            Log.d(TAG, "LoginServiceAsync.relogin - selectUser")
            waitFor(
                UserData::class,
                LoginServiceAsync.relogin(userData),
                {
                    // The user returned by relogin, not the one passed in, is stored and posted.
                    AppDatabase.getAppDatabase().setUser(it, true)
                    _loginResult.postValue(Result.success(it))
                },{
                    _loginResult.postValue(Result.error(it.getWebAppError()))
                    // The error is posted first. A TokenError also posts PasswordRequiredEvent, so
                    // the password can be asked for again.
                    if (it is TokenError){
                        Log.d(TAG, "ReloginRequiredEvent")
                        BaseApplication.instance.eventBus.post(PasswordRequiredEvent(userData))
                    }
                }
            )
        } else {
            // The value is compared with true, so a null moneDownloaded counts as not downloaded.
            // For example, when offline with lastUserUUID "A", selecting "B" posts an error, while
            // selecting "A" or having a null lastUserUUID stores and posts the user.
            if (Settings.instance.moneDownloaded == true){
                if (Settings.instance.lastUserUUID != null && userData.uuid != Settings.instance.lastUserUUID) {
                    _loginResult.postValue(Result.error(ApplicationError("Please use the last online active user")))
                } else{
                    AppDatabase.getAppDatabase().setUser(userData, true)
                    _loginResult.postValue(Result.success(userData))
                }
            } else {
                // When offline and nothing has been downloaded, no user can be selected.
                _loginResult.postValue(Result.error(WebAppError.offline))
            }
        }
    }


    companion object {
        private const val TAG = "UserListViewModel"
    }

}
