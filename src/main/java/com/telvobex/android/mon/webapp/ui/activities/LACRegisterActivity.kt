/*
 * Shows a library's sign-up page in a WebView that stays hidden until shown, and then signs the
 * new user in. onCreate clears the cookie status, reads the Library extra, builds the sign-up URL,
 * starts the page load and then watches the login view model. loginUser copies the WebView's
 * cookies into the app cookie jar before it asks the view model to log in. The observer turns the
 * login result into a loading state, an error message or a move to the main screen. The show and
 * hide helpers post their work to the main thread, so any thread can call them.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.analytics.FAHelper
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.moneapi.MONEAPILACRegister
import com.telvobex.android.mon.webapp.rest.entity.Library
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ErrorMessagePlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoadingPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.LACLoginViewModel
import com.telvobex.android.mon.webapp.util.RequestsInterceptor
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.clear
import com.telvobex.android.mon.webapp.util.configureRegisterWebClient
import com.telvobex.android.mon.webapp.util.configureSettings
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Activity that shows the sign-up page of a LAC Library
 */
class LACRegisterActivity : CompositeActivity() {

    /**
     * Read from the "library" intent extra in initControls; the activity cannot work without it,
     * so a missing extra throws there.
     */
    internal lateinit var library: Library
    private lateinit var webView: WebView
    private lateinit var moneApi: MONEAPILACRegister
    private lateinit var loginViewModel: LACLoginViewModel
    private lateinit var progress: ProgressBar
    /**
     * The sign-up URL for this library; it has to be set before initWebView runs, because
     * initWebView loads it.
     */
    internal lateinit var currentNode: String

    /**
     * Plugins are added when the activity is built; each holds only a weak reference, so a plugin
     * does not keep the activity alive.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this), R.string.lac_search_toolbar_title))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(ErrorMessagePlugin(WeakReference(this)))
        addCompositePlugin(LoadingPlugin(WeakReference(this)))
    }

    /**
     * Called when the activity is starting. Set the screen and initialise all the visual components
     * @param savedInstanceState savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SimpleCookieJar.clearCookiesStatus()
        initControls()
        initObservers()
    }

    /**
     * Initialise all controls needed in the class without a customised ViewModel
     */
    private fun initControls() {
        // From API 33 on, the typed getParcelableExtra is used; older versions fall back to the
        // deprecated untyped call, and in both cases !! throws if the extra is absent.
        library =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("library", Library::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("library")!!
            }
        currentNode =
            if (AppConfig.isTest())
                "https://dev.webapp.example/${library.nodeName}/game/ng/#/signup"
            else {
                "https://portal.webapp.example/${library.nodeName}/game/ng/#/signup"
            }

        val titleView: TextView = findViewById(R.id.title)
        titleView.text = library.name

        // currentNode is already assigned at this point, which initWebView needs because it calls
        // loadUrl.
        webView = initWebView()
        hideWebView()
        progress = findViewById(R.id.main_progress)
        showProgress()
    }

    /**
     * Initialise the observers of the viewModel
     */
    private fun initObservers() {
        loginViewModel = ViewModelProvider(this)[LACLoginViewModel::class.java]

        // A LOADING result only starts the loading state and returns. An error uses the result's
        // own message, or WebAppError.unknown when there is none, and reports it to analytics.
        loginViewModel.loginResult.observe(this) { result ->
            if (result.status == Result.Status.LOADING) {
                applyState(CompositeActivityState.LOADING_START)
                return@observe
            }

            if (result == null || result.status == Result.Status.ERROR) {
                applyState(CompositeActivityState.LOADING_FINISH)
                val errorMsg = result?.error?.message ?: WebAppError.unknown.message
                onActivityError(CompositeActivityError.SET, errorMsg)
                FAHelper.logEventError(TAG, "LibraryAccountCreation_error", errorMsg)
                return@observe
            }

            // Success path: clear any earlier error shown on screen before leaving for the main
            // screen.
            onActivityError(CompositeActivityError.CLEAR)
            applyState(CompositeActivityState.LOADING_FINISH)

            val userData = result.data
            var redirectEnrollmentUrl: Uri? = null

            userData?.also {
                library.reportingGroupCode?.also { code ->
                    if (code.isNotBlank()) {
                        val prefix = if (userData.node.endsWith("/")) "" else "/"
                        redirectEnrollmentUrl =
                            Uri.parse("${userData.node}${prefix}game/enroll?code=$code")
                    }
                }
            }

            FAHelper.logEvent(TAG, "LibraryAccountCreation_success")
            // redirectEnrollmentUrl is still null here when no code applied.
            ActivityRouter.openMain(this, redirectEnrollmentUrl)
        }
    }

    /**
     * Once the user is registered, syncs the WebView cookies and logs him in
     * @param nodeBaseUrl The base url of the node it makes part
     * @param userUUID The current logged in user
     */
    fun loginUser(nodeBaseUrl: String, userUUID: String) {
        // The WebView is read on the main thread. Only the view model's login call moves to the IO
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            val url = webView.url
            val cookie = CookieManager.getInstance().getCookie(url)
            // Logs only whether cookies exist, never their values.
            Log.d(TAG, "onPageFinished - cookies ${if (cookie.isNullOrEmpty()) "absent" else "present"} for $url")
            // Cookies are synced before login starts, because the sync runs first inside the same
            // coroutine.
            SimpleCookieJar.syncWebViewCookiesFor(userUUID, url)

            withContext(Dispatchers.IO) { loginViewModel.login(nodeBaseUrl, userUUID) }
        }
    }
    /**
     * Method that configures the WebView and loads the sign-up page of the current node
     * @return WebView with the page loading
     */
    private fun initWebView(): WebView {
        Log.d(TAG, "initWebView start")
        val webView: WebView = findViewById(R.id.main_webview)
        // Remote WebView debugging is turned on only for debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        RequestsInterceptor.injectDebugger(webView, this@LACRegisterActivity)
        webView.configureSettings(this, usingPWA = false)
        webView.configureRegisterWebClient(this)
        webView.clear()

        // The view starts invisible and fully transparent, and showWebView later fades it in.
        webView.visibility = View.GONE
        webView.alpha = 0f

        // The API object is created with this WebView before the page load begins.
        moneApi = MONEAPILACRegister(this, webView)
        Log.d(TAG, "initWebView finish")
        webView.loadUrl(currentNode)

        return webView
    }

    /**
     * Posted to the main dispatcher so callers on any thread can change the progress bar.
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

    /**
     * Show WebView
     */
    internal fun showWebView() {
        CoroutineScope(Dispatchers.Main).launch {
            // A transparent background plus an animation of alpha from 0 to 1 gives a fade-in over
            // the activity's own layout.
            webView.setBackgroundColor(Color.TRANSPARENT)
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webView.visibility = View.VISIBLE
            webView.animate().alpha(1f).start()
        }
    }

    /**
     * Hide WebView keeping it loaded
     */
    internal fun hideWebView() {
        CoroutineScope(Dispatchers.Main).launch {
            webView.visibility = View.GONE
            webView.alpha = 0f
        }
    }

    /**
     * Define the content view of the composite activity
     */
    override fun getContentView(): Int {
        // The layout inflated for this composite activity; it must contain title, main_progress
        // and main_webview for the findViewById calls.
        return R.layout.activity_lac_register
    }

    companion object {
        /**
         * Used both as the log tag and as the source name in analytics events.
         */
        internal val TAG = "LACRegisterActivity"
    }
}
