/*
 * Calls three REST clients against a BackendServer started before each test: ULRestApiAsync lists
 * a user's nodes, RestApiAsync issues tokens, and LERestApiAsync finds libraries by zip code. Each
 * test awaits the deferred result inside runBlocking and checks the parsed values.
 */
package com.telvobex.android.mon.webapp.rest

import android.provider.Settings
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.ApplicationError
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.login.ULNode.SpecialType
import com.telvobex.android.mon.webapp.rest.rest.LERestApiAsync
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.rest.rest.ULRestApiAsync
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.BackendServer

/** The app's REST classes against the backend stand-in (stubs/backend), URLs unchanged. */
@RunWith(RobolectricTestRunner::class)
class RestApiTest {
    private val central = "https://portal.webapp.example/central/"

    @Before
    fun startBackend() {
        BackendServer.start()
        // a device has an ANDROID_ID (the X-DEVICE-TOKEN header); Robolectric's has none
        Settings.Secure.putString(BaseApplication.context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    @Test
    fun getNodesOfAKnownUserGivesEachNodeItsType() = runBlocking<Unit> {
        // onGetNodesResult keeps the server's order and gives each node its SpecialType, so the
        // first node is central with the central base URL.
        val nodes = ULNode.onGetNodesResult(ULRestApiAsync.instance(false).getNodes("alice").await())
        assertEquals(
            listOf("central" to SpecialType.none, "north" to SpecialType.none, "east" to SpecialType.sso,
                "west" to SpecialType.redirect, "south" to SpecialType.inactive),
            nodes.map { it.id to it.type })
        assertEquals(central, nodes[0].baseUrl)
    }

    @Test
    fun getNodesOfAnUnknownUserIsEmpty() = runBlocking<Unit> {
        // An unknown user gets an empty list, not an error.
        assertEquals(0, ULRestApiAsync.instance(false).getNodes("nobody").await().size)
    }

    @Test
    fun getTokenWithTheRightPasswordGivesTheUsersToken() = runBlocking<Unit> {
        // The token's userUUID tells which user it belongs to.
        assertEquals("b0b00000-0000-4000-8000-000000000002", RestApiAsync.instance(central, "bob", "bob-pass").getToken().await().userUUID)
    }

    @Test
    fun getTokenWithAWrongPasswordShowsTheLoginStatusString() = runBlocking<Unit> {
        RestApiAsync.instance(central, "bob", "bob-pass").getToken().await() // clears earlier failures
        val error = assertThrows(ApplicationError::class.java) {
            // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking;
            // the failure comes out as an ApplicationError.
            runBlocking { RestApiAsync.instance(central, "bob", "wrong").getToken().await() }
        }
        // After the earlier successful login, one wrong password gives the message with [times]
        // replaced by 2.
        assertEquals(BaseApplication.context.getString(R.string.login_status_wrong_password).replace("[times]", "2"), error.message)
    }

    @Test
    fun getLibrariesForAZipWithLibraries() = runBlocking<Unit> {
        // The libraries found for this zip code are checked by their node names, in order.
        assertEquals(listOf("central", "north"), LERestApiAsync.instance("https://library.example").getLibraries("62701").await().map { it.nodeName })
    }

    @Test
    fun getLibrariesForAZipWithoutLibrariesIsEmpty() = runBlocking<Unit> {
        assertEquals(0, LERestApiAsync.instance("https://library.example").getLibraries("99999").await().size)
    }
}
