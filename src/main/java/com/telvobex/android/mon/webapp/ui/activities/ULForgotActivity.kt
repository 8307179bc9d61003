/*
 * Runs a password-restore request for a username against a node URL passed in the launching
 * intent. onCreate reads both extras and asks the view model for a reCAPTCHA site key, whose
 * observer builds a reCAPTCHA client and only then enables the send button. send() executes a
 * reCAPTCHA action and hands its token, with the cleaned username and device locale, to the view
 * model. The forgotResult observer maps the response body to either the email-sent screen or an
 * error message. The registered plugins drive the loading and error display through applyState and
 * onActivityError.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ErrorMessagePlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HeaderPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HideKeyboardPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoadingPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoginFromUrlPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.ULForgotViewModel
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Locale

class ULForgotActivity : CompositeActivity() {

    /**
     * Assigned in initObservers, so any use before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ulForgotViewModel: ULForgotViewModel
    /**
     * Assigned only when Recaptcha.getClient succeeds; the send button is enabled in that same
     * branch, so a click can reach send() only after this is set.
     */
    private lateinit var recaptchaClient: RecaptchaClient

    /**
     * nodeUrl and username are both set only when both extras exist; otherwise both stay null.
     */
    private var nodeUrl: String? = null
    private var username: String? = null
    /**
     * Set from the key observer; a null key arrives here as an empty string and is rejected before
     * initRecaptchaClient runs.
     */
    private var recaptchaKey: String? = null

    /**
     * Plugins are added in the constructor, so they are registered before onCreate or any
     * applyState call runs.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(HideKeyboardPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(LoginFromUrlPlugin(WeakReference(this)))
        addCompositePlugin(LoadingPlugin(WeakReference(this)))
        addCompositePlugin(ErrorMessagePlugin(WeakReference(this)))
    }

    override fun getContentView(): Int = R.layout.activity_ul_forgot

    /**
     * initObservers must run before getRecaptchaKey, because it assigns ulForgotViewModel and
     * attaches the observer that reacts to the key result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initObservers()
        initControls()

        intent?.let {
            // Requiring both extras means a partial intent leaves nodeUrl null, so no key is
            // requested and the send button never becomes enabled.
            if (it.hasExtra("username") && it.hasExtra("node_url")) {
                username = it.getStringExtra("username")
                nodeUrl = it.getStringExtra("node_url")
            }
        }

        nodeUrl?.let {
            ulForgotViewModel.getRecaptchaKey(it)
        }
    }

    /**
     * Requires a non-null recaptchaKey; it is called only from the key observer after the empty
     * check.
     */
    private fun initRecaptchaClient() {
        applyState(CompositeActivityState.LOADING_START)
        lifecycleScope.launch {
            Recaptcha.getClient(
                application,
                recaptchaKey!!
            ).onSuccess { client ->
                recaptchaClient = client
                findViewById<Button>(R.id.ul_forgot_button_send).isEnabled = true
                applyState(CompositeActivityState.LOADING_FINISH)
            }.onFailure { exception ->
                Log.e(TAG, "Recaptcha.getClient error {$exception}")
                // On failure the send button stays disabled, so the user cannot start a request
                // without a client.
                onActivityError(CompositeActivityError.SET, getString(R.string.error_recaptcha_not_initialized))
                applyState(CompositeActivityState.LOADING_FINISH)
            }
        }
    }

    private fun initControls() {
        // Stays disabled until the reCAPTCHA client is ready
        findViewById<Button>(R.id.ul_forgot_button_send)!!.apply {
            isEnabled = false
            setOnClickListener {
                send()
            }
        }
    }

    /**
     * Loading is shown while the token is fetched, and cleared before forgot() is called, whose
     * own LOADING status restarts it.
     */
    private fun send() {
        applyState(CompositeActivityState.LOADING_START)
        lifecycleScope.launch {
            recaptchaClient.execute(
                RecaptchaAction.custom("restore_password")
            ).onSuccess {
                // Locale.toString gives forms such as "en_US", or "en" when no country is set.
                val locale = Locale.getDefault().toString()
                applyState(CompositeActivityState.LOADING_FINISH)
                ulForgotViewModel.forgot(nodeUrl!!, username!!.ulUsernameClean, locale, it)
            }.onFailure {
                // A failed token fetch shows the generic unknown-error message and sends nothing.
                onActivityError(CompositeActivityError.SET, WebAppError.unknown.message)
                applyState(CompositeActivityState.LOADING_FINISH)
            }
        }
    }

    private fun initObservers() {
        ulForgotViewModel = ViewModelProvider(this)[ULForgotViewModel::class.java]

        // A null result or ERROR status falls through to the generic handling at the end; LOADING
        // only shows the spinner and waits for the next emission.
        ulForgotViewModel.recaptchaKeyResult.observe(this) {
            if (it != null && it.status != Result.Status.ERROR) {
                if (it.status == Result.Status.LOADING) {
                    applyState(CompositeActivityState.LOADING_START)
                    return@observe
                }
                onActivityError(CompositeActivityError.CLEAR)
                applyState(CompositeActivityState.LOADING_FINISH)
                // Missing data is stored as an empty string, which the next check treats as a
                // failure.
                recaptchaKey = it.data ?: ""
                if (recaptchaKey!!.isEmpty()) {
                    onActivityError(CompositeActivityError.SET, WebAppError.unknown.message)
                    return@observe
                }
                initRecaptchaClient()
                return@observe
            }
            applyState(CompositeActivityState.LOADING_FINISH)
            onActivityError(
                CompositeActivityError.SET,
                it?.error?.message ?: WebAppError.unknown.message
            )
        }

        // The fallback message is resolved on every emission, because most branches below end with
        // it.
        ulForgotViewModel.forgotResult.observe(this) {
            val error = getString(R.string.ul_forgot_email_send_error)
            if (it != null && it.status != Result.Status.ERROR) {
                if (it.status == Result.Status.LOADING) {
                    applyState(CompositeActivityState.LOADING_START)
                    return@observe
                }
                onActivityError(CompositeActivityError.CLEAR)
                applyState(CompositeActivityState.LOADING_FINISH)
                // A null body is treated like an empty one and shows the send error.
                val body = it.data ?: hashMapOf()
                if (body.isEmpty()) {
                    onActivityError(CompositeActivityError.SET, error)
                    return@observe
                }
                // Kotlin's String?.toBoolean is true only for "true", in any case, and false for
                // null. For example, "TRUE" gives true, while "1" or a missing key gives false.
                if (body["error"].toBoolean()) {
                    // This server message still opens the email-sent screen, passing false instead
                    // of true.
                    if (body["message"] == "error.restorepassword.no.email") {
                        ActivityRouter.openULEmailSent(
                            this@ULForgotActivity,
                            username!!,
                            false
                        )
                        return@observe
                    }

                    if (body["message"] == "error.restorepassword.nameoremail.unknown") {
                        onActivityError(
                            CompositeActivityError.SET,
                            getString(R.string.error_restore_password_username_unknown)
                        )
                        return@observe
                    }

                    onActivityError(CompositeActivityError.SET, error)
                    return@observe
                }

                // Only an explicit success with no error flag counts as sent. A body such as
                // {"success":"false"} falls through to the generic error.
                if (!body["error"].toBoolean() && body["success"].toBoolean()) {
                    ActivityRouter.openULEmailSent(
                        this@ULForgotActivity,
                        username!!,
                        true
                    )
                    return@observe
                }

                onActivityError(CompositeActivityError.SET, error)
                return@observe
            }
            // Reached for a null result or ERROR status, so the server's own error text is never
            // shown here.
            applyState(CompositeActivityState.LOADING_FINISH)
            onActivityError(CompositeActivityError.SET, error)
        }
    }
}
