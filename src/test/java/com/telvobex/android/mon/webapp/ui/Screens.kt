package com.telvobex.android.mon.webapp.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.rest.rest.RestApiAsync
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.ui.activities.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.BackendServer

/** What the screen tests do as a user would: start the app, type, tap, wait for the next screen. */
object Screens {
    const val CENTRAL = "https://portal.webapp.example/central/"

    /** The backend stand-in up, a Wi-Fi network or none, no stored user. */
    fun prepare(online: Boolean = true) {
        BackendServer.start()
        // Robolectric keeps statics between tests: an earlier test's keeper would move this login's cookies.
        SessionKeeper.stop()
        Settings.Secure.putString(BaseApplication.instance.contentResolver, Settings.Secure.ANDROID_ID, "a-device")
        val connectivity = BaseApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, if (online) wifi else null)
        AppDatabase.getAppDatabase().run { cleanCurrentUser(); deleteUsersAll() }
    }

    /**
     * Idles the main looper until check gives a value, for at most 30 s (the first TLS connection of
     * a run is slow); the app's requests run on Dispatchers.IO.
     */
    fun <T> waitFor(check: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came")
    }

    /**
     * The app as the launcher starts it, and the screen it opens first; the main screen then stops
     * under it, as on a device (its repeated routing, on resume and from its user observer, is
     * dropped).
     */
    fun startMain(): Pair<Activity, Intent> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = nextStarted(main.get())
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        while (shadowOf(main.get()).nextStartedActivity != null) continue
        return main.get() to first
    }

    fun startApp(): Activity = open(startMain().second)

    fun nextStarted(activity: Activity): Intent = waitFor { shadowOf(activity).nextStartedActivity }

    /** Opens the screen an intent names, or the one the manifest picks for a link, as Android would. */
    fun <A : Activity> open(intent: Intent): A {
        val component = intent.component ?: intent.resolveActivity(BaseApplication.instance.packageManager)
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(component.className) as Class<A>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Scrolls the row into the list's view, as a swipe would, and taps it. */
    fun Activity.tapRow(listId: Int, position: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(listId)
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun token(login: String, password: String, node: String = CENTRAL): String =
        runBlocking { RestApiAsync.instance(node, login, password).getToken().await().jwtToken }
}
