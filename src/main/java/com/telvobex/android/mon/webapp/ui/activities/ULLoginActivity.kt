/*
 * Runs a username login screen. A username comes from the text field or from a "login" intent
 * extra, the view model looks up matching nodes, and the loginResult observer routes to a single
 * node, a node list, or an error message. Plugins registered at construction supply the toolbar,
 * back button, keyboard hiding, footers, QR and URL login, loading and error display, and field
 * clearing. The username and baseUrl fields are written by submit and intent handling and read
 * later by the observer when it routes.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.login.ULNode
import com.telvobex.android.mon.webapp.ui.TextViewHelper
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ErrorMessagePlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterHelpPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.HideKeyboardPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoadingPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoginFromQrCodePlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.LoginFromUrlPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.TextEditClearPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.ULLoginViewModel
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.Result
import java.lang.ref.WeakReference

class ULLoginActivity : CompositeActivity() {

    /**
     * The observer dereferences username with !!, so it must be set before a successful result
     * arrives.
     */
    var username: String? = null
    var baseUrl: String? = null

    private lateinit var ulLoginViewModel: ULLoginViewModel

    /**
     * Plugins are added during construction, before onCreate, and each holds only a weak reference
     * to the activity. The error and clear plugins are bound to the username field.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(HideKeyboardPlugin(WeakReference(this)))
        addCompositePlugin(FooterHelpPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(LoginFromQrCodePlugin(WeakReference(this)))
        addCompositePlugin(LoginFromUrlPlugin(WeakReference(this)))
        addCompositePlugin(LoadingPlugin(WeakReference(this)))
        addCompositePlugin(ErrorMessagePlugin(WeakReference(this), R.id.username))
        addCompositePlugin(TextEditClearPlugin(WeakReference(this), R.id.username))
    }

    override fun getContentView(): Int = R.layout.activity_ul_login

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This order is required. processIntentExtras may call getNodes, and the lateinit
        // ulLoginViewModel is only assigned in initObservers, so swapping these calls would throw.
        initObservers()
        initControls()

        processIntentExtras(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent for the existing instance is parsed the same way, so an intent without
        // "login" wipes the stored username and base URL.
        processIntentExtras(intent)
    }

    private fun processIntentExtras(intent: Intent?) {
        if (intent != null && intent.hasExtra("login")) {
            // Extra holds username, base URL and an optional token
            val data = intent.getStringArrayExtra("login")
            // Indexes 0 to 2 are read directly, so the array needs at least three elements. A null
            // array leaves all three values null.
            username = data?.get(0)
            baseUrl = data?.get(1)
            val token: String? = data?.get(2)

            // A lookup starts only when both username and base URL are present and no token
            // was passed.
            if (baseUrl != null && token == null && username != null) {
                ulLoginViewModel.getNodes(username!!, baseUrl)
            }
        } else {
            // Dropping the values here keeps an earlier intent's values from being used for
            // routing.
            username = null
            baseUrl = null
        }
    }

    private fun initObservers() {
        ulLoginViewModel = ViewModelProvider(this).get(ULLoginViewModel::class.java)
        ulLoginViewModel.loginResult.observe(this) { result: Result<List<ULNode>?>? ->
            if (result == null || result.status == Result.Status.ERROR) {
                applyState(CompositeActivityState.LOADING_FINISH)
                val message = result?.error?.message ?: WebAppError.unknown.message
                onActivityError(CompositeActivityError.SET, message)
                return@observe
            }
            // While loading, only the spinner is shown and no routing happens.
            if (result.status == Result.Status.LOADING) {
                applyState(CompositeActivityState.LOADING_START)
                return@observe
            }

            // Any earlier error is cleared before the result is handled.
            onActivityError(CompositeActivityError.CLEAR)
            applyState(CompositeActivityState.LOADING_FINISH)
            val data = result.data ?: emptyList()

            // Routing depends on the node count. Zero nodes shows the wrong-username error, one
            // node is opened directly, and two or more open a list that also receives baseUrl.
            if (data.isEmpty()) {
                onActivityError(CompositeActivityError.SET, getString(R.string.error_wrong_username))
            } else if (data.size == 1) {
                ActivityRouter.openULNode(this, username!!, data[0], false)
            } else {
                ActivityRouter.openULNodeList(this, username!!, data, baseUrl)
            }
        }
    }

    private fun initControls() {
        TextViewHelper.updateTextViewWithHtml(this, R.id.ul_login_description, R.string.ul_login_description)
        TextViewHelper.updateTextViewWithHtml(this, R.id.ul_login_scan_description, R.string.ul_username_description_qrcode)
        val submitButton = findViewById<Button>(R.id.ul_login_submit_button)
        submitButton.text = getString(R.string.ul_username_button_submit)
        submitButton.setOnClickListener { submit() }

        // Pressing Done on the keyboard submits just like the button. Returning true consumes that
        // action, and any other action is passed on by returning false.
        findViewById<EditText>(R.id.username)
                .setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        return@setOnEditorActionListener true
                    }
                    false
                }
    }

    private fun submit() {
        val usernameField = findViewById<EditText>(R.id.username)
        this.username = usernameField.text.toString()
        // A typed username always resets baseUrl. The lookup then uses the single-argument
        // getNodes, and a resulting node list is opened with a null base URL.
        baseUrl = null

        // An empty field sets an error with an empty message, and no lookup is started.
        if (this.username!!.isEmpty()) {
            onActivityError(CompositeActivityError.SET, "")
            return
        }

        ulLoginViewModel.getNodes(this.username!!)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permissions gets the result first. When it returns true, the result counts as handled
        // and the superclass is skipped.
        if (Permissions.onRequestPermissionsResult(requestCode, grantResults)) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * These values are internal to the module.
         */
        internal val QR_AUTH_REQUEST_CODE = 1
        internal val TAG = "ULLoginActivity"
    }
}
