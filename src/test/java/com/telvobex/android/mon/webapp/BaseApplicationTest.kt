package com.telvobex.android.mon.webapp

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.InitializationProvider
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import events.PasswordRequiredEvent
import java.time.Duration
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.BackendServer

/**
 * Runs in a sandbox of its own (any instrumentedPackages value gives one): within a sandbox
 * Robolectric keeps ProcessLifecycleOwner for all tests, and the applications of earlier tests
 * would still follow the process lifecycle that this test drives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["events"])
class BaseApplicationTest {
    private val passwordRequests = mutableListOf<PasswordRequiredEvent>()

    @Subscribe
    fun onPasswordRequired(event: PasswordRequiredEvent) {
        passwordRequests.add(event)
    }

    @Test
    fun startStoresTheVersionAndTheForegroundReloginsTheStoredUser() {
        val app = BaseApplication.instance
        // onCreate ran to its end: the version code that decides the startup variant is stored.
        assertEquals(59, Settings.getInstance().versionCode)

        BackendServer.start()
        // A device always has an ANDROID_ID, which the requests carry; Robolectric has none.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        val user = UserData("a11ce000-0000-4000-8000-000000000001").apply {
            login = "alice"
            node = "https://portal.webapp.example/central/"
            token = "a token the backend never issued"
        }
        AppDatabase.getAppDatabase().setUser(user, true)
        app.eventBus.register(this)

        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.telvobex.android.mon.webapp.tl.androidx-startup")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BaseApplication.AppStatus.FOREGROUND, app.appStatus.value)

        // The first foreground relogins the stored user; the backend refuses the token, so the
        // user is no longer current and the password is asked for.
        for (i in 1..200) {
            if (passwordRequests.isNotEmpty()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(passwordRequests.isNotEmpty())
        assertNull(AppDatabase.getAppDatabase().currentUser)

        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BaseApplication.AppStatus.BACKGROUND, app.appStatus.value)
        app.eventBus.unregister(this)
    }
}
