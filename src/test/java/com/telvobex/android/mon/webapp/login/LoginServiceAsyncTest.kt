/*
 * Drives LoginServiceAsync against a BackendServer started before each test. A password token is
 * fetched through RestApiAsync.getToken and passed to login, which stores the user in AppDatabase
 * under alice's UUID; relogin then replaces the stored token. Each test logs in again, so neither
 * test depends on the other's stored state.
 */
package com.telvobex.android.mon.webapp.login

import android.provider.Settings
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.BackendServer

/** Login and relogin against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner::class)
class LoginServiceAsyncTest {
    private val central = "https://portal.webapp.example/central/"
    /**
     * The tests look up the stored row by this UUID, so it has to match the one the backend
     * returns for alice.
     */
    private val aliceUUID = "a11ce000-0000-4000-8000-000000000001"

    @Before
    fun startBackend() {
        BackendServer.start()
        // a device has an ANDROID_ID (the X-DEVICE-TOKEN header); Robolectric's has none
        Settings.Secure.putString(BaseApplication.context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
    }

    /**
     * Fetches a new JWT for alice on each call, using her password.
     */
    private suspend fun passwordToken() = RestApiAsync.instance(central, "alice", "alice-pass").getToken().await().jwtToken

    @Test
    fun loginStoresTheUser() = runBlocking<Unit> {
        LoginServiceAsync.login(central, passwordToken()).await()
        val stored = AppDatabase.getAppDatabase().getUser(aliceUUID)!!
        assertEquals(listOf("alice", "Alice Archer", central), listOf(stored.login, stored.fullName, stored.node))
    }

    @Test
    fun reloginStoresTheUserWithANewToken() = runBlocking<Unit> {
        val user = LoginServiceAsync.login(central, passwordToken()).await()
        val oldToken = user.token
        LoginServiceAsync.relogin(user).await()
        val stored = AppDatabase.getAppDatabase().getUser(aliceUUID)!!
        assertNotEquals(oldToken, stored.token)
        // user.token, read after relogin, equals the stored token, while the value captured before
        // the relogin differs from it.
        assertEquals(user.token, stored.token)
    }
}
