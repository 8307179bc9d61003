/*
 * Ties the app's session machinery to the current user stored in the database, and exposes the
 * node URL, the user and the connection status as LiveData for the UI. A user from the database
 * gets a cookie jar whose SET status, or an offline start, publishes the node and starts the
 * session keeper, tracker and notifications; a null user stops them. Connection changes pass
 * through a mediator that flushes the session tracker and starts the background service on
 * reconnection. Logout and relogin run asynchronous calls and post PasswordRequiredEvent on token
 * errors. The bus registration and the forever observer from init must be undone in onCleared.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.ConnectionStatus.NO_CONNECTION
import com.telvobex.android.mon.webapp.connection.ConnectionStatus.UNDETERMINED
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar.CookiesStatus
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload
import com.telvobex.android.mon.webapp.session.SessionTimeService
import com.telvobex.android.mon.webapp.session.SessionTracker
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.PortalSettings
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.sync.BackgroundService
import com.telvobex.android.mon.webapp.util.waitFor
import com.telvobex.android.mon.webapp.util.Result

import events.CelaNonExistingCodeEvent
import events.PasswordRequiredEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainViewModel : ViewModel() {

    companion object {
        internal val TAG = "MainViewModel"
    }

    /**
     * Chosen by loginMode(): USER_LIST when at least one user is stored, otherwise LOGIN_SCREEN.
     */
    enum class LoginMode {
        LOGIN_SCREEN, USER_LIST
    }

    private val portalSettingsData: LiveData<PortalSettings>
    /**
     * Null emissions are ignored, so the last idle limit set on SessionTracker stays in force.
     */
    private val portalSettingsDataObserver: Observer<PortalSettings?> = Observer {
        if (it != null) {
            SessionTracker.setMaxIdleTime(it.messageIdle.toLong())
        }
    }

    /**
     * Publishes the plain node with no path suffix, unlike the offline branch of userObserver, and
     * only once a user is known and the jar reports SET.
     */
    private val cookiesStatusObserver = Observer<CookiesStatus> {
        if (it == CookiesStatus.SET && currentUser != null) {
            currentNodeMediator.postValue(currentUser!!.node)
            startServices(currentUser!!)
        }
    }

    var pushNotification: NotificationPayload? = null

    //to manage the connection status and make it reflect in UI
    private lateinit var connectionStatusMediator: MediatorLiveData<ConnectionStatus>

    private var currentCookieJar: SimpleCookieJar? = null

    //current node will be an URL
    private lateinit var currentNodeMediator: MediatorLiveData<String>

    private lateinit var currentUserDataMediator: MediatorLiveData<UserData?>

    /**
     * The mediators are lateinit and must be created here before use. A MediatorLiveData only
     * observes its sources while it has active observers, so userObserver runs only once something
     * observes currentNode. The portal settings observer is attached with observeForever, so it
     * runs without any UI observer.
     */
    init {
        eventBus.register(this)
        portalSettingsData = AppDatabase.getAppDatabase().portalSettings
        portalSettingsData.observeForever(portalSettingsDataObserver)
        initCurrentNodeMediator()
        initCurrentUserDataMediator()
        initConnectionStatusMediator()
    }

    val currentNode: LiveData<String> get () = currentNodeMediator

    val currentUserData: LiveData<UserData?> get () = currentUserDataMediator

    val currentConnectionStatus: LiveData<ConnectionStatus> get() = connectionStatusMediator

    private val eventBus: EventBus
        get() = BaseApplication.instance.eventBus

    /**
     * Neither the bus registration nor the forever observer is tied to a lifecycle, so without
     * these calls both would keep a reference to this ViewModel.
     */
    override fun onCleared() {
        eventBus.unregister(this)
        portalSettingsData.removeObserver(portalSettingsDataObserver)
        super.onCleared()
    }

    /**
     * Written by both database sources in init and by the logout and cleanup paths; logout,
     * relogin and startOnBackgroundService return early while it is null.
     */
    private var currentUser: UserData? = null
    /**
     * A null user tears down the cookie source, clears the cookie status and stops the session
     * services. A getter, because init above reads it before a stored value would be set.
     */
    private val userObserver get() = Observer<UserData?> {
        if (it != null) {

            currentUser = it
            currentCookieJar = SimpleCookieJar.restCookieJarFor(it.uuid)
            // The cookie status is added to the node mediator, so it is observed only while
            // currentNode is.
            currentNodeMediator.addSource(currentCookieJar!!.cookiesStatus, cookiesStatusObserver)
            // Offline, the node is published at once with the suffix appended (a node "base/"
            // becomes "base/game/ng/") and services start without waiting for cookies.
            if (!BaseApplication.instance.isNetworkAvailable()) {
                currentNodeMediator.postValue(it.node + "game/ng/")
                startServices(it)
            }
        } else {
            // With no jar yet, only the services are stopped.
            if (currentCookieJar != null) {
                currentNodeMediator.removeSource(currentCookieJar!!.cookiesStatus)
                SimpleCookieJar.clearCookiesStatus()
            }
            stopServices()
        }
    }

    private fun initCurrentNodeMediator() {
        currentNodeMediator = MediatorLiveData()
        currentNodeMediator.addSource(
            AppDatabase.getAppDatabase().currentUserData, userObserver
        )
    }

    private fun initCurrentUserDataMediator() {
        currentUserDataMediator = MediatorLiveData()
        currentUserDataMediator.addSource(
            AppDatabase.getAppDatabase().currentUserData
        ) {
            // Sets currentUser even when only currentUserData is observed. Uses setValue, so it
            // expects main-thread delivery, while the node mediator uses postValue.
            currentUser = it
            currentUserDataMediator.value = it
        }
    }

    private fun initConnectionStatusMediator() {
        connectionStatusMediator = MediatorLiveData()
        connectionStatusMediator.value = ConnectionStatus.UNDETERMINED
        connectionStatusMediator.addSource(SessionKeeper.connectionStatus) {
            // Statuses other than NO_CONNECTION and OK leave the mediator's value unchanged.
            when {
                it == NO_CONNECTION -> {
                    connectionStatusMediator.value = NO_CONNECTION
                }
                it == ConnectionStatus.OK -> {
                    // The previous value must be read before it is overwritten below. Only an OK
                    // after NO_CONNECTION flushes and syncs; the first OK after UNDETERMINED does
                    // not.
                    when {
                        (connectionStatusMediator.value == NO_CONNECTION) -> {
                            //Back online: flush tracked session data and sync in the background
                            SessionTracker.flush()
                            startOnBackgroundService()
                        }
                        connectionStatusMediator.value == UNDETERMINED -> {
                        }
                        else -> {/*Another Online event...*/
                        }
                    }
                    connectionStatusMediator.value = ConnectionStatus.OK
                }
            }
        }
    }

    /**
     * Does nothing without a user. The keeper and tracker stop before the session data is sent. On
     * a TokenError the user is kept and a password prompt is requested for a synced logout.
     * Success and any other error both clear the user, so the logout finishes even without a
     * network.
     */
    fun logout() {
        val user = currentUser ?: return
        SessionKeeper.stop()
        SessionTracker.stop()
        SessionTimeService.sendSessionData(user, object : SessionTimeService.OperationCallback {
            override fun onError(e: Throwable) {
                Log.i(TAG, "logout() - Finished with error: ${e.message}")
                when (e) {
                    is TokenError -> {
                        Log.d(TAG, "ReloginRequiredEvent")
                        BaseApplication.instance.eventBus.post(
                            PasswordRequiredEvent(user, PasswordRequiredEvent.ActionType.LogoutSynch)
                        )
                    }
                    else -> {
                        Log.i(TAG, "logout() - Finished with network errors")
                        cleanCurrentUser()
                    }
                }
            }

            override fun onFinished() {
                Log.i(TAG, "logout() - Finished successfully")
                cleanCurrentUser()
            }
        })
    }

    /**
     * Returns without calling onResult when there is no user. Failures reach onResult as a
     * Result.error built by getWebAppError, and a TokenError also posts a PasswordRequiredEvent
     * with no arguments.
     */
    fun relogin(onResult: ((Result<UserData>) -> Unit)?) {
        val user = currentUser ?: return
        Log.d(TAG, "LoginServiceAsync.relogin - relogin")
        waitFor(UserData::class,
            LoginServiceAsync.relogin(user), {
                onResult?.invoke(Result.success(it))
            }, {
                onResult?.invoke(Result.error(it.getWebAppError()))
                when (it) {
                    is TokenError -> {
                        Log.d(TAG, "ReloginRequiredEvent")
                        BaseApplication.instance.eventBus.post(PasswordRequiredEvent())
                    }
                    else -> {

                    }
                }
            })

    }

    /**
     * Can run more than once for one user: once from the offline branch and again when its cookies
     * reach SET.
     */
    private fun startServices(user: UserData) {
        SessionKeeper.startWithUser(user)
        SessionTracker.start()

        if (MessagingApi.isDailyRefresherEnabled()) {
            MessagingApi.initNotifications()
        }
        FAHelper.logUserPropertyNotificationsStatus(TAG)
    }

    private fun stopServices() {
        SessionKeeper.stop()
        SessionTracker.stop()
    }

    /**
     * The user is copied before it may be nulled, so the service gets that snapshot. The only call
     * site uses the default false, so the session is not shut down there.
     */
    private fun startOnBackgroundService(shutdownSession: Boolean = false) {
        val userData = currentUser ?: return
        val copiedUserData = UserData(userData)
        if (shutdownSession) {
            SessionTracker.stop()
            currentUser = null
        }
        with(BaseApplication.instance) {
            startService(BackgroundService.composeIntent(this, copiedUserData, null))
        }
    }

    fun loginMode(): LoginMode {
        if (AppDatabase.getAppDatabase().allUsersCount > 0) {
            return LoginMode.USER_LIST
        }
        return LoginMode.LOGIN_SCREEN
    }

    /**
     * ASYNC delivery runs the database delete on a bus background thread, not on the poster's
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onCelaNonExistingCode(event: CelaNonExistingCodeEvent) {
        Log.d(TAG, "Cela error, user account deleted")
        AppDatabase.getAppDatabase().deleteUser(event.userUuid)
    }

    /**
     * Clears the in-memory user, then the stored current user and portal settings.
     */
    fun cleanCurrentUser() {
        currentUser = null
        AppDatabase.getAppDatabase().cleanCurrentUser()
        AppDatabase.getAppDatabase().deletePortalSettings()
    }
}
