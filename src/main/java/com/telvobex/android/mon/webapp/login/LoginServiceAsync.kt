/*
 * Signs a user in to a portal on a background IO coroutine and returns the resulting UserData as a
 * Deferred. It can start from a session cookie, a JWT, or a stored user. Each path checks that the
 * UUID from the auth response matches the one it expects, marks the connection OK and fetches
 * portal settings. It then hands off to onLoginResult, which fills in the names, persists the user
 * and settings, syncs cookies and records analytics properties. Errors are thrown inside async, so
 * callers see them only when they await.
 */
package com.telvobex.android.mon.webapp.login

import android.util.Log
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.errors.ApplicationError
import com.telvobex.android.mon.webapp.rest.entity.UserProfile
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.PortalSettings
import com.telvobex.android.mon.webapp.storage.entity.UserData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

object LoginServiceAsync {
    private const val TAG = "LoginServiceAsync"

    /**
     * The profile is fetched before the UUID check, so a mismatch is caught only after both
     * network calls have finished.
     */
    fun loginWithCookie(baseUrl: String, userUUID: String): Deferred<UserData> = CoroutineScope(Dispatchers.IO).async {
        Log.d(TAG, "getTokenRefresh - LoginServiceAsync.login")
        val restApi = RestApiAsync.instance(userUUID, baseUrl)
        val sessionResponse = restApi.getTokenBySessionCookie().await()
        val userProfile = restApi.getUserProfile().await()

        if (sessionResponse.userUUID != userProfile.uuid) {
            throw ApplicationError("User uuid is not the same as from auth")
        }

        SessionKeeper.setConnectionStatus(ConnectionStatus.OK)
        val userData = UserData(userProfile.uuid).apply {
            node = baseUrl
            login = userProfile.login
            this.token = sessionResponse.jwtToken
        }
        val portalSettings = restApi.getPortalSettings().await()
        onLoginResult(userData, userProfile, portalSettings)
    }

    fun login(baseUrl: String, jwt: String): Deferred<UserData> = CoroutineScope(Dispatchers.IO).async {
        val restApi = RestApiAsync.instance(null, baseUrl)
        Log.d(TAG, "getTokenRefresh - LoginServiceAsync.login")
        val sessionResponse = restApi.getTokenRefresh(jwt).await()
        // The refresh runs on an instance built with no user UUID. The profile and settings calls
        // then go through an instance keyed by the UUID that the refresh returned.
        val userRestApi = RestApiAsync.instance(sessionResponse.userUUID, baseUrl)
        val userProfile = userRestApi.getUserProfile().await()

        if (sessionResponse.userUUID != userProfile.uuid) {
            throw ApplicationError("User uuid is not the same as from auth")
        }

        SessionKeeper.setConnectionStatus(ConnectionStatus.OK)
        val userData = UserData(userProfile.uuid).apply {
            node = baseUrl
            login = userProfile.login
            this.token = sessionResponse.jwtToken
        }
        val portalSettings = userRestApi.getPortalSettings().await()
        onLoginResult(userData, userProfile, portalSettings)
    }

    /**
     * Unlike the other two paths, this compares the refresh result against the stored user's UUID
     * before fetching the profile.
     */
    fun relogin(user: UserData): Deferred<UserData> = CoroutineScope(Dispatchers.IO).async {
        Log.d(TAG, "relogin() ${user.node}")
        val restApi = RestApiAsync.instance(user.uuid, user.node)
        Log.d(TAG, "getTokenRefresh - LoginServiceAsync.relogin")
        val sessionResponse = restApi.getTokenRefresh(user.token).await()

        if (sessionResponse.userUUID != user.uuid) {
            throw ApplicationError("User uuid is not the same as from auth")
        }

        // The caller's UserData is changed in place here, so the new token stays on it even if a
        // later profile or settings call throws.
        user.token = sessionResponse.jwtToken

        SessionKeeper.setConnectionStatus(ConnectionStatus.OK)

        val userProfile = restApi.getUserProfile().await()
        val portalSettings = restApi.getPortalSettings().await()

        onLoginResult(user, userProfile, portalSettings)
    }

    /**
     * Waits for the server logout and changes no local state.
     */
    fun suspend(user: UserData): Deferred<Unit> = CoroutineScope(Dispatchers.IO).async {
        RestApiAsync.instance(user.uuid, user.node).logout().await()
    }

    private fun onLoginResult(userData: UserData, userProfile: UserProfile, portalSettings: PortalSettings): UserData {
        val login = userProfile.login
        val fullName = userProfile.fullName
        // Full name falls back to login. For example, fullName "" with login "jdoe" gives "jdoe".
        // If both are empty, the existing value is kept.
        if (!fullName.isNullOrEmpty()) {
            userData.fullName = fullName
        } else if (!login.isNullOrEmpty()) {
            userData.fullName = login;
        }

        // A null login throws before anything is persisted, although fullName may already be set.
        // An empty login is accepted and stored.
        login?.let { userData.login = it } ?: throw ApplicationError("User login is null")

        AppDatabase.getAppDatabase().setUser(userData, true)
        // Portal settings are stored under the user's node URL.
        AppDatabase.getAppDatabase().setPortalSettings(portalSettings, userData.node)

        SimpleCookieJar.syncCookiesFor(userData.uuid)

        FAHelper.logUserPropertyEnvironmentType(TAG, userData.node)
        FAHelper.logUserPropertyEnvironmentProfile(TAG, userData.node)
        FAHelper.logUserPropertyEnvironmentHostname(TAG, userData.node)
        FAHelper.logUserPropertyEnvironmentNode(TAG, userData.node)

        return userData
    }
}
