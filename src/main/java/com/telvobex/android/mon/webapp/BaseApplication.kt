/*
 * Application subclass that sets up Firebase, locale, startup classification and notifications,
 * then keeps per-user session work in step with the app's visibility and network state. The
 * current user is cached in currentUser from the database's LiveData. That field gates session
 * tracking, the session keeper, cookie sync and the background service in the process lifecycle
 * callbacks and in the default network callback. appStatusData records foreground or background
 * for the network callback to check. isAppStartup limits the relogin in onStart to the first start
 * of each process. The companion's context and preferences only work after onCreate has assigned
 * instance.
 */
package com.telvobex.android.mon.webapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.download.DownloadHelper
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.lifecycle.MoneLifecycleService
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.session.SessionTracker
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.sync.BackgroundService
import com.telvobex.android.mon.webapp.update.AppVersionChecker
import com.telvobex.android.mon.webapp.util.waitFor
import com.yariksoffice.lingver.Lingver

import events.PasswordRequiredEvent
import events.ReloginFinishedEvent
import events.ReloginStartedEvent

import java.util.Locale

import org.greenrobot.eventbus.EventBus

class BaseApplication : Application(), DefaultLifecycleObserver {

    /**
     * Mirrors the database's current user LiveData; null means no user, and then every per-user
     * step below is skipped.
     */
    private var currentUser: UserData? = null

    lateinit var firebaseAnalytics: FirebaseAnalytics

    enum class StartupVariant { Regular, FirstStart, Upgrade }

    enum class AppStatus { FOREGROUND, BACKGROUND }

    /**
     * Stays Regular unless determineStartupVariant finds a higher version code or no stored one.
     */
    private var startupVariant = StartupVariant.Regular

    val eventBus = EventBus()

    private var moneLifecycleService: MoneLifecycleService? = null

    val emptyPageUrl = "file:///android_asset/empty.htm"

    private val sessionTracker = SessionTracker

    private val sessionKeeper = SessionKeeper

    /**
     * True from onCreate until the first onStart consumes it, so the relogin there runs once per
     * process.
     */
    var isAppStartup = false

    /**
     * Written with postValue, so the new state reaches value on the main thread later; before the
     * first onResume it is null, and onAvailable then does nothing.
     */
    private val appStatusData = MutableLiveData<AppStatus>()

    val appStatus: LiveData<AppStatus>
        get() = appStatusData

    /**
     * Returns the long version code truncated to Int, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    private fun getPackageVersionCode(): Int {
        return try {
            // API 33 and later take the PackageInfoFlags overload; older releases use the
            // int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val packageInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0L)
                )
                PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
            } else {
                PackageInfoCompat.getLongVersionCode(
                        packageManager.getPackageInfo(packageName, 0)
                ).toInt()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    override fun onCreate() {
        isAppStartup = true
        super<Application>.onCreate()
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if (!isUnitTestMode()) {
            // Skipped when the unit test class is found, like the notification setup below.
            Lingver.init(
                this,
                Locale.getDefault().language
            )
        }
        // Companion context and preferences read this lateinit field, so they throw if used before
        // this assignment; the FAHelper and connectivity steps below come after it.
        instance = this

        // Registers this object for process-wide lifecycle events, which drive onStart, onResume,
        // onPause and onStop below.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        AppVersionChecker.initialize()
        // Reads and then overwrites the stored version code, so the comparison is meaningful only
        // once per process.
        determineStartupVariant()

        // Set up for the current user:
        AppDatabase.getAppDatabase().currentUserData.observe(ProcessLifecycleOwner.get()) { user ->
            currentUser = user
        }

        // Kept in a field but not used by any method shown here.
        moneLifecycleService = MoneLifecycleService
        // Notifications are set up only outside unit test mode and only when the daily refresher
        // is enabled.
        if (!isUnitTestMode() && MessagingApi.isDailyRefresherEnabled()) {
            MessagingApi.initNotifications()
        }

        FAHelper.apply {
            logUserPropertyNotificationsStatus(TAG)
            logUserPropertyBuildType(TAG)
        }

        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Registered once for the process; both callbacks below act only when a user is cached.
        connectivityManager.registerDefaultNetworkCallback(object :
            ConnectivityManager.NetworkCallback() {

            // Cookies are synced and the session keeper restarted only while the app is in the
            // foreground, so a network change in the background does not restart them.
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                // Read once, as logout on the main thread may clear it meanwhile.
                val user = currentUser
                if (user != null) {
                    if (appStatusData.value == AppStatus.FOREGROUND) {
                        SimpleCookieJar.syncCookiesFor(user.uuid)
                        SessionKeeper.startWithUser(user)
                    }
                }
            }

            // The no-connection status is logged even when no user is cached.
            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                if (currentUser != null) {
                    // Cancel session keeper only if there is a user
                    SessionKeeper.stop()
                }
                FAHelper.logUserPropertyConnectionStatus(TAG, ConnectionStatus.NO_CONNECTION)
            }
        })
    }

    companion object {

        private const val TAG = "BaseApplication"

        @JvmStatic
        lateinit var instance: BaseApplication
            private set

        @JvmStatic
        val context: Context
            get() {
                return instance
            }

        @JvmStatic
        val preferences: SharedPreferences
            get() {
                return PreferenceManager.getDefaultSharedPreferences(instance)
            }

        /**
         * Detects the test class by reflection on every call; any exception, such as
         * ClassNotFoundException, yields false.
         */
        fun isUnitTestMode() = try {
            Class.forName("com.telvobex.android.mon.webapp.NotificationParseTest")
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Later returns to the foreground skip this block, because the flag was cleared on the
        // first pass.
        if (isAppStartup) {
            isAppStartup = false
            Log.d(TAG, "Starting foreground tasks")
            // Reads the user from the database directly rather than the cached field; without a
            // stored user nothing runs.
            AppDatabase.getAppDatabase().currentUser?.let { userData ->
                if (isNetworkAvailable()) {
                    // Observers get a start event first, then exactly one ReloginFinishedEvent,
                    // true on success and false on error.
                    eventBus.post(ReloginStartedEvent())
                    Log.d(TAG, "LoginServiceAsync.relogin - onStart")
                    waitFor(UserData::class, LoginServiceAsync.relogin(userData), {
                        Log.d(TAG, "Relogin succeeded")
                        eventBus.post(ReloginFinishedEvent(true))
                    }, { error ->
                        Log.d(TAG, "Error occurred during relogin: ${error.message}")
                        eventBus.post(ReloginFinishedEvent(false))
                        // Any relogin error clears the stored user and portal settings; only a
                        // TokenError also asks for the password.
                        AppDatabase.getAppDatabase().cleanCurrentUser()
                        AppDatabase.getAppDatabase().deletePortalSettings()
                        when (error) {
                            is TokenError -> {
                                Log.d(TAG, "ReloginRequiredEvent")
                                instance.eventBus.post(PasswordRequiredEvent())
                            }
                        }
                    })
                } else {
                    // With no network the relogin is not attempted, and because isAppStartup is
                    // already false, no later onStart retries it.
                    FAHelper.logUserPropertyConnectionStatus(TAG, ConnectionStatus.NO_CONNECTION)
                }
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        Log.d(TAG, "Starting background tasks")
        // Marks the background state so network callbacks stop restarting the session keeper.
        appStatusData.postValue(AppStatus.BACKGROUND)

        startBackgroundService()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Log.d(TAG, "Starting resume tasks")
        appStatusData.postValue(AppStatus.FOREGROUND)

        // Paired with stopListenBroadcasts in onPause.
        DownloadHelper.startListenBroadcasts(this)
        // The session tracker starts whenever a user exists; cookie sync and the keeper also need
        // a network.
        if (currentUser != null) {
            sessionTracker.start()
            if (isNetworkAvailable()) {
                SimpleCookieJar.syncCookiesFor(currentUser!!.uuid)
                sessionKeeper.startWithUser(currentUser!!)
            } else {
                FAHelper.logUserPropertyConnectionStatus(TAG, ConnectionStatus.NO_CONNECTION)
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        Log.d(TAG, "Starting pause tasks")

        DownloadHelper.stopListenBroadcasts(this)
        // Tracker and keeper are stopped only when a user is cached, mirroring onResume.
        if (currentUser != null) {
            sessionTracker.stop()
            sessionKeeper.stop()
        }
    }

    private fun startBackgroundService() {
        // Without a user, no background service is started.
        val user = currentUser ?: return
        val intent = BackgroundService.composeIntent(this, user)
        context.startService(intent)
    }

    /**
     * Example: stored 0 gives FirstStart; stored 41 with app 42 gives Upgrade; stored 42 with app
     * 42, or a lower app code, stays Regular. In every case the app code is then stored.
     */
    private fun determineStartupVariant() {
        val settingsVersionCode = Settings.getInstance().versionCode
        val appVersionCode = getPackageVersionCode()
        if (settingsVersionCode > 0) {
            // Version code exists in the settings so we can determine app startup type:
            if (appVersionCode > settingsVersionCode) {
                startupVariant = StartupVariant.Upgrade
            }
        } else {
            // Version code does NOT exist in the settings so it is the first startup:
            startupVariant = StartupVariant.FirstStart
        }

        // Update version code in the settings:
        Settings.getInstance().versionCode = appVersionCode
    }

    fun getHelpFileUrl(helpFileId: Int): String {
        return "file:///android_asset/${getString(R.string.help_path)}/${getString(helpFileId)}"
    }

    /**
     * True only when the active network has cellular, Wi-Fi, Ethernet or VPN transport; with no
     * active network the capabilities are null and the result is false. The decision rests on
     * transport type alone.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return true
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true
            }
        }
        return false
    }
}
