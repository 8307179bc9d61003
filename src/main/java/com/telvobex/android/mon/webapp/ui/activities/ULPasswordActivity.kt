/*
 * Collects a password for one user on one node, asks ULPasswordViewModel to log in, and reacts to
 * the LiveData result it publishes. onCreate reads the username, node URL and optional relogin
 * action type from the intent extras before wiring observers and controls, because both read those
 * fields. When a relogin action type is present, the screen acts as a prompt: success or back
 * press posts a PasswordRequiredResultEvent and finishes. Without one, success moves on through
 * ActivityRouter.openLogin with the received JWT. Loading and error display go through the plugins
 * registered in the initializer and through applyState and onActivityError.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.EditTextPasswordPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ErrorMessagePlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ForgotPasswordPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HeaderPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HideKeyboardPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoadingPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.ULPasswordViewModel
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import com.telvobex.android.mon.webapp.util.getWordCase

import events.PasswordRequiredEvent
import events.PasswordRequiredEvent.ActionType
import events.PasswordRequiredResultEvent

import java.lang.ref.WeakReference

class ULPasswordActivity : CompositeActivity() {
    private lateinit var ulPasswordViewModel: ULPasswordViewModel
    var username: String? = null
    var nodeUrl: String? = null
    /**
     * Non-null only when the screen is opened as a relogin prompt. It picks the button and
     * description texts, and decides whether results go out as an event instead of opening login.
     */
    var reloginActionType: PasswordRequiredEvent.ActionType? = null

    /**
     * Plugins are registered in the initializer, so they exist before CompositeActivity's onCreate
     * runs. The error plugin and the password plugin are both bound to the R.id.password field.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(HeaderPlugin(WeakReference(this)))
        addCompositePlugin(HideKeyboardPlugin(WeakReference(this)))
        addCompositePlugin(LoadingPlugin(WeakReference(this)))
        addCompositePlugin(ForgotPasswordPlugin(WeakReference(this)))
        addCompositePlugin(
            ErrorMessagePlugin(
                WeakReference(this),
                R.id.password,
            ),
        )
        addCompositePlugin(
            EditTextPasswordPlugin.fromViewsId(
                WeakReference(this),
                R.id.password,
                R.id.button_clear_text,
                R.id.button_password_toggle,
            ),
        )
    }

    override fun getContentView(): Int = R.layout.activity_ul_password

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        username = intent.getStringExtra("username")
        // API 33 and later offer the typed getParcelableExtra; older versions fall back to the
        // deprecated untyped call.
        val node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("node", ULNode::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra("node")
        }
        reloginActionType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("relogin_action_type", ActionType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("relogin_action_type") as? ActionType
        }
        nodeUrl = intent.getStringExtra("node_url")
        // A node's baseUrl takes precedence over the plain node_url extra. For example, if both
        // are set, the node's value is kept.
        node?.baseUrl?.let { nodeUrl = it }
        // Missing both values only shows an error; setup continues, and submit then never calls
        // the view model because nodeUrl stays null.
        nodeUrl ?: onActivityError(CompositeActivityError.SET, "No node information provided")
        initObservers()
        initControls()
    }

    private fun initObservers() {
        ulPasswordViewModel = ViewModelProvider(this)[ULPasswordViewModel::class.java]

        // Null results and ERROR status share the error branch, LOADING starts the loading state,
        // and any other status is treated as completion.
        val observer = Observer<Result<UserToken>>() { result: Result<UserToken>? ->
            if (result != null && result.status != Result.Status.ERROR) {
                if (result.status == Result.Status.LOADING) {
                    applyState(CompositeActivityState.LOADING_START)
                } else {
                    onActivityError(CompositeActivityError.CLEAR)
                    applyState(CompositeActivityState.LOADING_FINISH)
                    val token = result.data
                    // Copied into a local val so the mutable property can be smart-cast to
                    // non-null below.
                    val reloginActionType = reloginActionType
                    if (token != null && nodeUrl != null) {
                        if (reloginActionType != null) {
                            // A relogin prompt hands the token back through the event bus instead
                            // of opening the login flow.
                            finishWithResult(reloginActionType, token)
                            return@Observer
                        }
                        ActivityRouter.openLogin(
                            context = this,
                            isSubscribing = false,
                            username = username!!.ulUsernameClean,
                            nodeUrl = nodeUrl!!,
                            token = token.jwtToken,
                        )
                    } else {
                        // Completion without a token, or without a node URL, is reported as the
                        // unknown error.
                        onActivityError(CompositeActivityError.SET, WebAppError.unknown.message)
                    }
                }
            } else {
                applyState(CompositeActivityState.LOADING_FINISH)
                // Falls back to the unknown error text when the result or its error is null.
                val errorMessage = result?.error?.message ?: WebAppError.unknown.message
                onActivityError(CompositeActivityError.SET, errorMessage)
            }
        }
        ulPasswordViewModel.loginResult.observe(this, observer)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Log.d(TAG, "onBackPressedDispatcher - handleOnBackPressed")
                    // Even when cancelled, a relogin prompt posts a result with a null token, so
                    // the side waiting on the event still gets an answer.
                    reloginActionType?.let {
                        finishWithResult(it, null)
                    } ?: run {
                        finish()
                    }
                }
            },
        )
    }

    /**
     * Posts the event on the application bus first and only then closes the screen.
     */
    private fun finishWithResult(actionType: ActionType, token: UserToken?) {
        Log.d(TAG, "getTokenRefresh - finishWithResult")
        Log.d(TAG, "PasswordRequiredResultEvent $actionType $token")
        BaseApplication.instance.eventBus
            .post(PasswordRequiredResultEvent(actionType, token))
        finish()
    }

    private fun initControls() {
        val loginButton = findViewById<Button>(R.id.ul_password_button_login)
        // LogoutSynch gets the sync-time wording; every other case, including no action type, gets
        // the login wording.
        if (reloginActionType == ActionType.LogoutSynch) {
            loginButton.text = getString(R.string.ul_password_button_sync_time).getWordCase()
        } else {
            loginButton.text = getString(R.string.ul_password_button_login).getWordCase()
        }
        loginButton.setOnClickListener { submit() }

        val passwordText = findViewById<EditText>(R.id.password)
        // The keyboard's Done action submits just like the button does. Other actions return
        // false, so their default handling still runs.
        passwordText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        val descriptionText = findViewById<TextView>(R.id.relogin_description)
        // The description is shown only for relogin prompts, with wording chosen the same way as
        // the button label.
        if (reloginActionType != null) {
            descriptionText.visibility = View.VISIBLE
            if (reloginActionType == ActionType.LogoutSynch) {
                descriptionText.text = getString(R.string.ul_password_description_sync_time)
            } else {
                descriptionText.text = getString(R.string.ul_password_description_login)
            }
        } else {
            descriptionText.visibility = View.GONE
        }
    }

    private fun submit() {
        val passwordText = findViewById<EditText>(R.id.password)
        val password = passwordText.text.toString()

        // An empty password clears any shown error and skips the request.
        if (password.isEmpty()) {
            onActivityError(CompositeActivityError.CLEAR, "")
            return
        }
        // Both values must be present; otherwise the tap does nothing.
        if (nodeUrl != null && username != null) {
            ulPasswordViewModel.login(nodeUrl!!, username!!, password)
        }
    }
}
