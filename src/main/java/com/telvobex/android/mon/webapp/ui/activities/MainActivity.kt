/*
 * Hosts the signed-in user's web app in a WebView and keeps it in step with login state,
 * connectivity and push notifications. Setup in onCreate configures the WebView, then observes
 * MainViewModel's node, user and connection LiveData: a new node is loaded on first use and only
 * reloaded after that. onLoadingNodeFinished, called when the node page has loaded, reveals the
 * WebView and applies any deep-link redirect or pending notification kept until then. A pending
 * notification lives on the view model and is consumed once, only after the node has loaded and,
 * for action payloads, after onMoneApiInitialized. EventBus subscribers show and hide the page
 * around relogin and run the password-screen result through re-login or logout.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebBackForwardList
import android.webkit.WebHistoryItem
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.download.DownloadHelper
import com.telvobex.android.mon.webapp.login.LoginServiceAsync
import com.telvobex.android.mon.webapp.messaging.RemoteNotificationHandler
import com.telvobex.android.mon.webapp.messaging.payload.ActionNotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.NotificationPayload
import com.telvobex.android.mon.webapp.messaging.payload.StaleItemNotificationPayload
import com.telvobex.android.mon.webapp.moneapi.MONEAPIMain
import com.telvobex.android.mon.webapp.session.SessionTracker
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.ui.view_models.MainViewModel
import com.telvobex.android.mon.webapp.util.LogUtils
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.RequestsInterceptor
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.clear
import com.telvobex.android.mon.webapp.util.configureChromeClient
import com.telvobex.android.mon.webapp.util.configureDownloadListener
import com.telvobex.android.mon.webapp.util.configureSettings
import com.telvobex.android.mon.webapp.util.configureWebClient
import com.telvobex.android.mon.webapp.util.isTLLogin
import com.telvobex.android.mon.webapp.util.loadUrlWithXUserAgent
import com.telvobex.android.mon.webapp.util.showToast
import com.telvobex.android.mon.webapp.util.waitFor
import events.ActionNotificationEvent
import events.PasswordRequiredEvent
import events.PasswordRequiredResultEvent
import events.ReloginFinishedEvent
import events.ReloginStartedEvent
import java.net.URLDecoder
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen state is spread over several flags (nodeIsLoaded, pageIsInvalid, moneApiInitialized,
 * navigatingBack, onLogoutInProgress) that the methods below set and test, so changing one method
 * usually means checking the others that read the same flag.
 */
class MainActivity : WebAppActivity() {

    private lateinit var mainViewModel: MainViewModel
    /**
     * Guards onLogout against running twice at once; it is set and cleared inside the logout
     * coroutine.
     */
    private var onLogoutInProgress = false

    private lateinit var webView: WebView
    private var moneApi: MONEAPIMain? = null
    private lateinit var progress: ProgressBar
    private lateinit var noConnectionView: ConstraintLayout

    /**
     * Deep-link target waiting for the node to finish loading; it is set to null once used or
     * dropped, so it is applied at most once.
     */
    private var loginRedirectUrl: String? = null

    private lateinit var audio: AudioManager
    /**
     * Time of the last touch, in whole seconds (milliseconds divided by 1000, so 5,999 ms gives
     * 5).
     */
    private var lastActivityTime: Long = 0L
    /**
     * Set when the connection is lost with no downloaded content, so that the next reloadPage does
     * a real WebView reload instead of only showing the page again.
     */
    private var pageIsInvalid: Boolean = false

    /**
     * Set while a posted goBack is pending so that repeated back gestures do not queue several
     * navigations; handleBackGesture clears it only when there is no history.
     */
    var navigatingBack = false

    /**
     * Copy of the view model's current node, used as the base URL for loading, for the dashboard
     * path and for the host check in isCurrentNodeUrl.
     */
    internal var currentNode: String? = null
    /**
     * False until the first onLoadingNodeFinished after a reset. reload uses it to choose between
     * a fresh loadUrl and reloadPage, and notification handling waits on it.
     */
    internal var nodeIsLoaded = false
    /**
     * Set once the page has initialized its MONE API; an action payload waits for it.
     */
    private var moneApiInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // The payload is stored before anything else so that it survives until the node loads; the
        // notificationHandle call at the end of onCreate finds nodeIsLoaded still false and leaves
        // it pending.
        notificationSave(intent.extras)

        // Registration is matched by unregister in onDestroy; the @Subscribe methods below receive
        // events only in between.
        BaseApplication.instance.eventBus.register(this)

        setContentView(R.layout.activity_main)

        // The WebView must be assigned before the observers are set up, because their callbacks
        // call reload and hideWebView.
        webView = initWebView()

        progress = findViewById(R.id.main_progress)
        // The spinner stays up until the node page has loaded or the offline view replaces it.
        progress.visibility = View.VISIBLE

        noConnectionView = findViewById(R.id.main_no_connection_view)
        noConnectionView.visibility = View.GONE

        val toolbar: Toolbar = findViewById(R.id.main_toolbar)
        toolbar.visibility = View.GONE
        val toolbarTitle: TextView = findViewById(R.id.toolbar_title)
        toolbarTitle.visibility = View.GONE

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // The observers use noConnectionView and the progress bar, so they are attached only after
        // those views are bound.
        initObservers()
        initControls()

        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val now = Date()
        // Seeds the activity timestamp so that the first touch reports a real interval to
        // SessionTracker.
        lastActivityTime = now.time / 1000

        DownloadHelper.adjustVMPolicy()

        // Only https links that are not login links are kept as a redirect target; any other
        // launch data is ignored here.
        intent?.data?.let { data ->
            if ((data.scheme == "https") && !data.toString().isTLLogin()) {
                assignLoginRedirectUrl(data)
            }
        }

        // On API 33 and later the platform dispatcher is registered as well as the AndroidX
        // callback below; both route to handleBackGesture, whose navigatingBack flag stops a
        // double navigation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY) {
                handleBackGesture()
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackGesture()
                }
            },
        )

        // Runs now for a payload aimed at another user, which only shows a toast; a payload for
        // the current user stays pending until the node has loaded.
        notificationHandle()
    }

    /**
     * Steps the WebView back one history entry. The goBack is posted to the view's queue, and
     * navigatingBack stays true after posting, so further gestures are ignored until something
     * else clears it. With no history the flag is reset at once and the gesture does nothing.
     */
    private fun handleBackGesture() {
        if (!navigatingBack) {
            navigatingBack = true
            if (webView.canGoBack()) {
                Log.d(TAG, "canGoBack - can go back")
                webView.post {
                    webView.goBack()
                    Log.d(TAG, "canGoBack - go back")
                }
            } else {
                Log.d(TAG, "canGoBack - can't go back")
                navigatingBack = false
                Log.d(TAG, "canGoBack - navigatingBack set false")
            }
        } else {
            Log.d(TAG, "canGoBack - navigatingBack is true")
        }
    }

    /**
     * When no user is set, this routes to the login or user-list screen and hides the page behind
     * the spinner before the activity becomes visible again.
     */
    override fun onResume() {
        if (mainViewModel.currentUserData.value == null) {
            Log.d(TAG, "updateUserNull - onResume")
            updateUserNull()
            hideWebView()
            showProgress()
        }
        super.onResume()
    }

    override fun onDestroy() {
        BaseApplication.instance.eventBus.unregister(this)
        super.onDestroy()
    }

    /**
     * Every touch event, not only taps, reports the previous and current activity time in seconds
     * to SessionTracker and then moves lastActivityTime forward.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val now = Date()
        SessionTracker.onUserActivity(lastActivityTime, now.time / 1000)
        lastActivityTime = Date().time / 1000
        return super.dispatchTouchEvent(ev)
    }

    private fun initWebView(): WebView {
        Log.d(TAG, "initWebView start")
        // Remote debugging of page content is turned on only for debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        return findViewById<WebView>(R.id.main_webview).apply {

            RequestsInterceptor.injectDebugger(this, this@MainActivity)

            configureSettings(this@MainActivity)

            configureDownloadListener(this@MainActivity)

            configureWebClient(this@MainActivity)

            configureChromeClient(this@MainActivity)

            // The view starts hidden and fully transparent; showWebView later fades it in from
            // alpha 0.
            overScrollMode = View.OVER_SCROLL_NEVER
            visibility = View.GONE
            alpha = 0f

            clear()

            // The page bridge is bound to both this activity and this WebView; its initialize
            // completion reaches onMoneApiInitialized.
            moneApi = MONEAPIMain(this@MainActivity, this)

            Log.d(TAG, "initWebView finish")
        }
    }

    /**
     * The offline view's reload button retries relogin. On success the node is reloaded; on error
     * the message is shown and the spinner hidden on the main thread. LOADING leaves the spinner
     * up.
     */
    private fun initControls() {
        findViewById<Button>(R.id.main_reload_button).also { button ->
            button.setOnClickListener {
                showProgress()
                mainViewModel.relogin { result ->
                    when (result.status) {
                        Result.Status.LOADING -> {
                        }
                        Result.Status.SUCCESS -> {
                            reload()
                        }
                        Result.Status.ERROR -> {
                            CoroutineScope(Dispatchers.Main).launch {
                                result.error?.let {
                                    Toast.makeText(this@MainActivity, it.message, Toast.LENGTH_LONG).show()
                                }
                                hideProgress()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses where to send the user when no user data is present, based on the view model's login
     * mode.
     */
    private fun updateUserNull() {
        when (mainViewModel.loginMode()) {
            MainViewModel.LoginMode.LOGIN_SCREEN -> {
                ActivityRouter.openInitial(this, clearHistory = false)
            }
            MainViewModel.LoginMode.USER_LIST -> {
                startActivity(Intent(this, UserListActivity::class.java))
            }
        }
    }

    private fun initObservers() {
        // Each node change stores the node, wipes all WebStorage when the remembered user UUID
        // differs from the current user's, and then reloads. Example: remembered A, current B
        // gives a wipe and then stores B; with nothing remembered yet, nothing is wiped and the
        // current UUID is stored.
        mainViewModel.currentNode.observe(this) { currentNode ->
            this@MainActivity.currentNode = currentNode

            // Clear webstorage if users logged in with different accounts
            val currentUser = AppDatabase.getAppDatabase().currentUser
            val lastUserUUID = Settings.getInstance().lastUserUUID
            currentUser?.let {
                if (lastUserUUID != null && (it.uuid != lastUserUUID)) {
                    WebStorage.getInstance().deleteAllData()
                }
                Settings.getInstance().lastUserUUID = it.uuid
            }

            reload()
        }

        mainViewModel.currentUserData.observe(this) { user ->
            user ?: run {
                Log.d(TAG, "updateUserNull - user == null")
                updateUserNull()
            }
        }

        mainViewModel.currentConnectionStatus.observe(this) { status ->
            status ?: return@observe
            when (status) {
                ConnectionStatus.UNDETERMINED -> {
                }
                // Losing the connection changes the screen only when no content has been
                // downloaded; the page is then marked invalid so that a later reload really
                // refetches it.
                ConnectionStatus.NO_CONNECTION -> {
                    if (!Settings.getInstance().moneDownloaded) {
                        pageIsInvalid = true
                        hideWebView()
                        hideProgress()
                        showOfflineView(true)
                    }
                }
                ConnectionStatus.OK -> {
                    // Recovery reloads only when the offline view is showing, so an OK status
                    // while online does nothing.
                    if (noConnectionView.visibility == View.VISIBLE) {
                        reloadPage()
                    }
                }
            }
        }
    }

    private fun showOfflineView(showMoneNotDownloaded: Boolean) {
        Log.d(TAG, "showOfflineView - showMoneNotDownloaded: $showMoneNotDownloaded")
        noConnectionView.visibility = View.VISIBLE
        // The flag controls only the extra not-downloaded message; the offline container is always
        // shown.
        val noMoneDownloadedVisibility = (if (!showMoneNotDownloaded) View.GONE else View.VISIBLE)
        findViewById<TextView>(R.id.main_no_mone_downloaded).visibility = noMoneDownloadedVisibility
    }

    private fun hideOfflineView() {
        Log.d(TAG, "hideOfflineView")
        noConnectionView.visibility = View.GONE
        findViewById<TextView>(R.id.main_no_mone_downloaded).visibility = View.GONE
    }

    /**
     * Both progress helpers switch to the main dispatcher, so they can be called from onLogout's
     * Default-dispatcher coroutine and from the relogin callback.
     */
    fun showProgress() {
        CoroutineScope(Dispatchers.Main).launch {
            progress.visibility = View.VISIBLE
        }
    }

    fun hideProgress() {
        CoroutineScope(Dispatchers.Main).launch {
            progress.visibility = View.GONE
        }
    }

    private fun showWebView() {
        webView.visibility = View.VISIBLE
        webView.animate().alpha(1f).start()
    }

    private fun hideWebView() {
        webView.visibility = View.GONE
        webView.alpha = 0f
    }

    /**
     * Extracts the redirect target from a login link, or keeps the whole link. The text after
     * "login?redirectTo=" has "~2F" turned into "%2F" before URL decoding, so a redirect value of
     * ~2Fgame~2Fx becomes /game/x. A link where the marker appears twice splits into three parts
     * and is kept whole.
     */
    private fun assignLoginRedirectUrl(data: Uri) {
        if (data.toString().contains("login?redirectTo=") && data.toString().split("login?redirectTo=").size == 2) {
            loginRedirectUrl = URLDecoder.decode(data.toString().split("login?redirectTo=")[1].replace("~2F", "%2F"), "UTF-8")
        } else {
            loginRedirectUrl = data.toString()
        }
    }

    /**
     * An https non-login link either loads at once (node loaded and same host), is dropped (node
     * loaded, other host), or waits in loginRedirectUrl for onLoadingNodeFinished. An https login
     * link is ignored. Any intent without https data is treated as a notification tap.
     */
    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "onNewIntent start")
        val data = intent?.data
        if (data != null && data.scheme == "https") {
            if (!data.toString().isTLLogin()) {
                assignLoginRedirectUrl(data)
                if (nodeIsLoaded) {
                    if (isCurrentNodeUrl(loginRedirectUrl)) {
                        Log.d(TAG, "onNewIntent loading loginRedirectUrl")
                        webView.loadUrlWithXUserAgent(loginRedirectUrl)
                    } else {
                        Log.d(TAG, "onNewIntent loginRedirectUrl is not on current node")
                    }
                    loginRedirectUrl = null
                }
            }
        } else {
            notificationSave(intent?.extras)
            notificationHandle()
        }
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent finish")
    }

    /**
     * True only when both URLs parse, both have hosts, the target uses https and the hosts match
     * ignoring case; any parse failure gives false. The node host falls back to Android's Uri
     * parser when java.net.URI rejects the node string.
     */
    private fun isCurrentNodeUrl(url: String?): Boolean {
        val node = currentNode ?: return false
        val target = url ?: return false
        val targetUri = runCatching { java.net.URI(target) }.getOrNull() ?: return false
        val nodeHost = runCatching { java.net.URI(node).host }.getOrNull() ?: Uri.parse(node).host ?: return false
        val targetHost = targetUri.host ?: return false
        return targetUri.scheme.equals("https", ignoreCase = true) && targetHost.equals(nodeHost, ignoreCase = true)
    }

    private fun canGoBack(webView: WebView): Boolean {
        val history: WebBackForwardList = webView.copyBackForwardList()
        val currentItemIndex: Int = history.currentIndex
        val listSize: Int = history.size
        val previousItemIndex: Int = minOf(currentItemIndex, listSize - 1) - 1
        if (previousItemIndex < 0) {
            return false
        }
        val item: WebHistoryItem = history.getItemAtIndex(previousItemIndex)
        val url: String? = item.url
        // The previous entry must not be the blank placeholder page
        val result: Boolean = (!url.equals(BaseApplication.instance.emptyPageUrl, ignoreCase = true) && webView.canGoBack())
        Log.d(TAG, "canGoBack $result previousItemIndex: $previousItemIndex url: $url")
        return result
    }

    /**
     * Acts only on the first call after a reset: it reveals the page, then applies a pending
     * redirect on the same host, then retries a pending notification, which may override the
     * redirect's navigation.
     */
    fun onLoadingNodeFinished() {
        Log.d(TAG, "onLoadingNodeFinished start")
        if (!nodeIsLoaded) {
            Log.d(TAG, "onLoadingNodeFinished !nodeIsLoaded")
            nodeIsLoaded = true
            showWebView()
            hideProgress()
            loginRedirectUrl?.let { redirectUrl ->
                Log.d(TAG, "onLoadingNodeFinished loginRedirectUrl != null")
                if (isCurrentNodeUrl(redirectUrl)) {
                    webView.loadUrlWithXUserAgent(redirectUrl)
                } else {
                    Log.d(TAG, "onLoadingNodeFinished loginRedirectUrl is not on current node")
                }
                loginRedirectUrl = null
            }
            notificationHandle()
            Log.d(TAG, "notificationHandle - onLoadingNodeFinished")
        }
        Log.d(TAG, "onLoadingNodeFinished finish")
    }

    /**
     * Runs on a background coroutine: WebView changes are posted to the main looper, while the
     * node and API flags are reset so that the next node is loaded with a fresh loadUrl and action
     * payloads wait again for onMoneApiInitialized.
     */
    fun onLogout() {
        CoroutineScope(Dispatchers.Default).launch {
            LogUtils.logThreadInfo(TAG, "onLogout()")
            if (!onLogoutInProgress) {
                showProgress()
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    webView.clear(true)
                    webView.visibility = View.GONE
                    webView.alpha = 0f
                }
                onLogoutInProgress = true
                Log.d(TAG, "onLogout start")
                mainViewModel.logout()
                currentNode = null
                nodeIsLoaded = false
                moneApiInitialized = false
                Log.d(TAG, "Application has been successfully logged out")
                Log.d(TAG, "onLogout finish")
                onLogoutInProgress = false
                hideProgress()
            } else {
                Log.d(TAG, "onLogout already in progress")
            }
        }
    }

    /**
     * Does nothing without a node. An invalid page is reloaded on the main thread, and the page is
     * shown only RELOAD_DELAY ms later (5000 ms) so the reload can finish behind the spinner; a
     * valid page is shown at once.
     */
    private fun reloadPage() {
        Log.d(TAG, "reloadPage")
        currentNode ?: run {
            Log.d(TAG, "reloadPage currentNode == null")
            return
        }

        Log.d(TAG, "reloadPage currentNode != null")
        if (pageIsInvalid) {
            Log.d(TAG, "reloadPage pageIsInvalid")
            Handler(Looper.getMainLooper()).post {
                webView.reload()
                pageIsInvalid = false
            }

            Handler(Looper.getMainLooper()).postDelayed(
                {
                    hideProgress()
                    hideOfflineView()
                    showWebView()
                },
                RELOAD_DELAY,
            )
        } else {
            Log.d(TAG, "reloadPage !pageIsInvalid")
            hideProgress()
            hideOfflineView()
            showWebView()
        }
    }

    /**
     * First load of a node uses loadUrl; later calls go through reloadPage. With no node the
     * WebView is cleared.
     */
    private fun reload() {
        Log.d(TAG, "reload start")
        currentNode?.let {
            Log.d(TAG, "reload currentNode != null")
            if (nodeIsLoaded) {
                Log.d(TAG, "reload nodeIsLoaded")
                reloadPage()
            } else {
                Log.d(TAG, "reload !nodeIsLoaded")
                webView.loadUrlWithXUserAgent(currentNode)
            }
        } ?: run {
            Log.d(TAG, "reload currentNode == null")
            webView.clear()
        }
    }

    // region Notifications

    private fun notificationSave(extras: Bundle?) {
        // Overwrites any pending payload with the one RemoteNotificationHandler builds from these
        // extras.
        mainViewModel.pushNotification = RemoteNotificationHandler.handle(extras)
    }

    /**
     * Needs both a pending payload and a stored current user; with no user the payload is left
     * pending.
     */
    private fun notificationHandle() {
        mainViewModel.pushNotification?.let { notification ->
            AppDatabase.getAppDatabase().currentUser?.let { user ->
                notificationHandleLoggedIn(user, notification)
            } ?: run {
                Log.d(TAG, "notificationHandleNotLoggedIn - notificationHandle")
            }
        }
    }

    private fun notificationHandleLoggedIn(user: UserData, notification: NotificationPayload) {
        // Navigation waits for the node to load, and an action payload also for the page's MONE
        // API; until then the payload stays pending. A payload for another user is not cleared,
        // so it stays pending as well.
        if (user.ownsNotification(notification)) {
            if (nodeIsLoaded && (notification !is ActionNotificationPayload || moneApiInitialized)) {
                notificationLoadUrl()
            }
        } else {
            // The payload is not cleared here, so this toast appears again each time
            // notificationHandle runs while it is pending.
            showToast("The notification is addressed for other user")
        }
    }

    /**
     * Called from the MONE API's thread once the page's initialize has completed.
     */
    fun onMoneApiInitialized() = runOnUiThread {
        moneApiInitialized = true
        notificationHandle()
    }

    /**
     * The payload is taken off the view model before it is acted on, so it is handled at most once
     * even if the load below triggers another notificationHandle.
     */
    private fun notificationLoadUrl(){
        val notification = mainViewModel.pushNotification
        mainViewModel.pushNotification = null

        notification?.let {
            Log.d(TAG, "notificationLoadUrl - notification not null")
            when (it) {
                is StaleItemNotificationPayload -> {
                    SessionKeeper.stop()
                    Log.d(TAG, "notificationLoadUrl - load webAppUrl from notification")
                    webView.loadUrlWithXUserAgent(it.url)
                    nodeIsLoaded = true
                }
                is ActionNotificationPayload -> {
                    Log.d(TAG, "notificationLoadUrl - no webAppUrl from notification")
                    Log.d(TAG, "notificationLoadUrl - load user group message")
                    // Action payloads are not loaded here; the event is handed to EventBus
                    // subscribers.
                    BaseApplication.instance.eventBus.post(ActionNotificationEvent(it))
                }
                else -> {
                    Log.d(TAG, "notificationLoadUrl - no webAppUrl from notification")
                    currentNode?.let {
                        nodeIsLoaded = true
                        // When the WebView already shows a page, the dashboard is opened; the path
                        // is appended to currentNode with no separator, so it depends on the node
                        // string ending in a slash.
                        webView.url?.let {
                            Log.d(TAG, "notificationLoadUrl - load dashboard url")
                            val url = "${currentNode}game/ng/#/dashboard"
                            webView.loadUrlWithXUserAgent(url)
                        } ?: run {
                            Log.d(TAG, "notificationLoadUrl - load currentNode url")
                            webView.loadUrlWithXUserAgent(currentNode)
                        }
                    } ?: run {
                        // Without a node, the loaded flag is reset and reload clears the WebView.
                        Log.d(TAG, "notificationLoadUrl - no currentNode")
                        nodeIsLoaded = false
                        reload()
                    }
                }
            }
        } ?: run {
            Log.d(TAG, "notificationLoadUrl - notification null")
        }
        hideProgress()
    }

    // endregion

    // region Permissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permissions consumes the result when it recognises the request; otherwise the platform
        // handles it.
        if (Permissions.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
    // endregion

    // region Subscribers

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloginStartedEvent(event: ReloginStartedEvent) {
        // During relogin the page is hidden behind the spinner until onReloginFinishedEvent.
        Log.d(TAG, "onReloginStartedEvent start")
        hideWebView()
        showProgress()
        Log.d(TAG, "onReloginStartedEvent finish")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloginFinishedEvent(event: ReloginFinishedEvent) {
        Log.d(TAG, "onReloginFinishedEvent start")
        // Acts only when a node is loaded. A failed relogin hides the spinner but leaves the
        // WebView hidden.
        if (nodeIsLoaded) {
            Log.d(TAG, "onReloginFinishedEvent nodeIsLoaded")
            hideProgress()
            if (event.successful) {
                Log.d(TAG, "onReloginFinishedEvent event.successful")
                showWebView()
            }
        }
        Log.d(TAG, "onReloginFinishedEvent finish")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasswordRequiredEvent(event: PasswordRequiredEvent) {
        Log.d(TAG, "onPasswordRequiredEvent start ${event.userData?.login} ${event.actionType}")
        // The view model's current user is preferred over the one carried by the event; login and
        // node are forced non-null, so a user lacking either throws here.
        val user = mainViewModel.currentUserData.value ?: event.userData
        user?.apply {
            Log.d(TAG, "onPasswordRequiredEvent - open Password screen")
            if (event.actionType == PasswordRequiredEvent.ActionType.LogoutSynch)
                ActivityRouter.openPasswordForResult(this@MainActivity, login!!, node!!, event.actionType)
            else
                ActivityRouter.openPasswordForResult(this@MainActivity, login!!, node!!, event.actionType)
        } ?: run {
            Log.d(TAG, "onPasswordRequiredEvent - no current user")
        }
        Log.d(TAG, "onPasswordRequiredEvent finish")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasswordRequiredResultEvent(event: PasswordRequiredResultEvent) {
        Log.d(TAG, "onPasswordRequiredResultEvent start ${event.actionType} ${event.token}")

        // A null token cleans the current user and shows a failure toast chosen by action type. A
        // token whose user UUID is not stored does the same with a fixed message.
        event.token?.let { token ->

            val user = AppDatabase.getAppDatabase().getUser(token.userUUID)
            user ?: run {
                mainViewModel.cleanCurrentUser()
                Log.d(TAG, "onPasswordRequiredResultEvent success but no user ${event.token}")
                Toast.makeText(this, "Failed to relogin, incorrect user", Toast.LENGTH_SHORT).show()
                return
            }

            // The new JWT is written onto the stored user before either branch saves or re-logs in
            // with it.
            user.token = token.jwtToken

            // LogoutSynch saves the user with its new token and then logs out; Default re-logs in
            // asynchronously and saves the returned user on success, or cleans the current user
            // and hides the spinner on error.
            if (event.actionType == PasswordRequiredEvent.ActionType.LogoutSynch) {
                AppDatabase.getAppDatabase().setUser(user, false)
                mainViewModel.logout()
                Log.d(TAG, "onPasswordRequiredResultEvent - mainViewModel.logout()")
                Toast.makeText(this, getString(R.string.sync_time_success_toast_message), Toast.LENGTH_SHORT).show()
            } else if (event.actionType == PasswordRequiredEvent.ActionType.Default) {
                showProgress()
                Log.d(TAG, "onPasswordRequiredResultEvent - LoginServiceAsync.relogin - start")
                waitFor(
                    UserData::class,
                    LoginServiceAsync.relogin(user),
                    {
                        Log.d(TAG, "onPasswordRequiredResultEvent - LoginServiceAsync.relogin - success")
                        AppDatabase.getAppDatabase().setUser(it, true)
                    },
                    {
                        mainViewModel.cleanCurrentUser()
                        Log.d(TAG, "onPasswordRequiredResultEvent - LoginServiceAsync.relogin - error")
                        hideProgress()
                        Toast.makeText(this, getString(R.string.relogin_fail_toast_message), Toast.LENGTH_SHORT).show()
                    },
                )
            }
        } ?: run {

            mainViewModel.cleanCurrentUser()
            Log.d(TAG, "onPasswordRequiredResultEvent success but no token")

            val failToastMessage = if (event.actionType == PasswordRequiredEvent.ActionType.LogoutSynch)
                getString(R.string.sync_time_fail_toast_message)
            else
                getString(R.string.relogin_fail_toast_message)

            Toast.makeText(this, failToastMessage, Toast.LENGTH_SHORT).show()
            return
        }
        Log.d(TAG, "onPasswordRequiredResultEvent finish")
    }

    // endregion

    companion object {
        internal val TAG: String = "MainActivity"
        /**
         * Milliseconds reloadPage waits after a real reload before revealing the page.
         */
        private const val RELOAD_DELAY = 5000L
        private const val TIME_INTERVAL = 2000
    }
}
