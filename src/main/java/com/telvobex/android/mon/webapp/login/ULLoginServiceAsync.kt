/*
 * Wraps the login REST calls as Deferred results that run on the IO dispatcher: node-list lookup
 * and token retrieval by password, ticket or JWT. Each function opens a new CoroutineScope, asks
 * an API client for a request, and awaits it inside its own async block, so callers only await the
 * one Deferred they get back. getNodes also picks the test or regular API and turns the raw groups
 * into ULNode objects through ULNode.onGetNodesResult.
 */
package com.telvobex.android.mon.webapp.login

import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.rest.rest.ULRestApiAsync
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import com.telvobex.android.mon.webapp.util.isULUsernameTestCELA
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

object ULLoginServiceAsync {
    private val TAG = ULLoginServiceAsync::class.java.simpleName

    /**
     * Loads the node list for the given user.
     * The test API is used for test usernames or when baseUrl points to a test node.
     */
    fun getNodes(username: String, baseUrl: String?=null): Deferred<List<ULNode>> = CoroutineScope(Dispatchers.IO).async {
        // A null baseUrl leaves the choice to the username alone; a non-null one can switch to the
        // test API even for an ordinary username.
        val isTestCELa = (username.isULUsernameTestCELA() ||
                (baseUrl != null && ServerApi.isTestNode(baseUrl)
                        ))

        // The cleaned username is sent, not the raw input.
        val res = ULRestApiAsync.instance(isTestCELa).getNodes(username.ulUsernameClean)
        return@async ULNode.onGetNodesResult(res.await())
    }

    /**
     * @param baseUrl base URL of the server or node to log in to
     */
    fun login(baseUrl: String, username: String, password: String): Deferred<UserToken> = CoroutineScope(Dispatchers.IO).async {
        val codeDeferred = RestApiAsync.instance(
            baseUrl, username.ulUsernameClean,
            password
        ).getToken()
        // Awaiting inside async means a failed token request rethrows here and fails the returned
        // Deferred, so callers see the error when they await.
        return@async codeDeferred.await()
    }

    fun getTokenCodeByTicket(baseUrl: String, ticket: String): Deferred<UserToken> = CoroutineScope(Dispatchers.IO).async {
        val codeDeferred = RestApiAsync.instance(null, baseUrl, true).getTokenByTicket(ticket)
        return@async codeDeferred.await()
    }

    fun getTokenCodeByJWT(baseUrl: String, jwt: String): Deferred<UserToken> = CoroutineScope(Dispatchers.IO).async {
        val codeDeferred = RestApiAsync.instance(null, baseUrl, true).getTokenByJWT(jwt)
        return@async codeDeferred.await()
    }

}
