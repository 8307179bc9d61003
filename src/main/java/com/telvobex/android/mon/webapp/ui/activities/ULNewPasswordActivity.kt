/*
 * Lets the user set a new password from an https link that carries a ticket query parameter, then
 * signs them in with it. processTicket takes the ticket and base URL from the launching or any
 * later intent. validation runs on every edit of either field: it colours each rule's label and
 * checkmark, and it enables the save button only when all rules pass and both fields match. Saving
 * sends the base URL, ticket and password to the view model. A success map whose value holds a
 * username triggers a login call, and a login result with data opens the login screen. updateError
 * drives the single error line that every step shares.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackButtonPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.BackToLoginPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.EditTextPasswordPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.FooterSupportPlugin
import com.telvobex.android.mon.webapp.ui.activities.composite.implementation.ToolbarPlugin
import com.telvobex.android.mon.webapp.ui.view_models.ULNewPasswordViewModel
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.getBaseUrl
import com.telvobex.android.mon.webapp.util.ulUsernameClean
import java.lang.ref.WeakReference

class ULNewPasswordActivity : CompositeActivity() {

    companion object {
        internal val TAG = "ULNewPasswordActivity"
    }

    /**
     * Assigned in initObservers, which onCreate calls before initControls, so the save button's
     * click handler always finds it set.
     */
    private lateinit var ulNewPasswordViewModel: ULNewPasswordViewModel

    /**
     * Only processTicket sets this field and baseUrl, while validation overwrites newPassword on
     * every run, even when the password is invalid.
     */
    private var ticket: String? = null
    private var baseUrl: String? = null
    private var newPassword: String? = null

    /**
     * Index-aligned with validationRules and validationCheckmarks, so entry i here is the label
     * for rule i.
     */
    private val validationLabels = listOf(
        R.id.ul_new_password_validation_length_label,
        R.id.ul_new_password_validation_lowercase_label,
        R.id.ul_new_password_validation_uppercase_label,
        R.id.ul_new_password_validation_number_label,
    )

    private val validationCheckmarks = listOf(
        R.id.ul_new_password_validation_length_check,
        R.id.ul_new_password_validation_lowercase_check,
        R.id.ul_new_password_validation_uppercase_check,
        R.id.ul_new_password_validation_number_check,
    )

    /**
     * Index-aligned with validationLabels and validationCheckmarks, so all three lists must keep
     * the same order and length. The first rule accepts only ASCII letters and digits, 8 to 64 of
     * them. For example, "Abcdefg1" passes all four rules, "abcdefg1" fails only the uppercase
     * rule, and "Abc 1234" fails the length rule because a space is outside the character class.
     */
    private val validationRules = listOf(
        "^[A-Za-z0-9]{8,64}$",
        "^.*[a-z].*$",
        "^.*[A-Z].*$",
        "^.*[0-9].*$",
    )
    /**
     * Set from the success reply's value just before login is called, and read with !! when the
     * login result arrives.
     */
    private var username: String? = null

    /**
     * The plugins are registered in the constructor, before onCreate runs. Each of the two
     * password plugins is built for its own container, and each container holds an EditText with
     * id password that initControls and validation look up inside it.
     */
    init {
        addCompositePlugin(ToolbarPlugin(WeakReference(this)))
        addCompositePlugin(BackButtonPlugin(WeakReference(this)))
        addCompositePlugin(FooterSupportPlugin(WeakReference(this)))
        addCompositePlugin(BackToLoginPlugin(WeakReference(this)))
        addCompositePlugin(EditTextPasswordPlugin.fromContainerId(WeakReference(this), R.id.ul_password_field_edit))
        addCompositePlugin(EditTextPasswordPlugin.fromContainerId(WeakReference(this), R.id.ul_password_field_confirm))
    }

    override fun getContentView(): Int {
        return R.layout.activity_ul_new_password
    }

    /**
     * processTicket runs first so the ticket and base URL exist before anything can use them.
     * validation runs last to paint the starting state: with both fields empty, every rule shows
     * red, the empty strings match so the error stays hidden, and the button stays disabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(MainActivity.TAG, "onCreate start")
        super.onCreate(savedInstanceState)

        processTicket(intent)
        initObservers()
        initControls()
        validation()
        Log.d(MainActivity.TAG, "onCreate finish")
    }

    private fun initControls() {
        // Both fields rerun validation on every change, because the match check depends on the
        // text in both.
        findViewById<LinearLayout>(R.id.ul_password_field_edit).findViewById<EditText>(R.id.password).apply {
            addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    if (text != null) {
                        Log.d(TAG, "password text changed")
                        validation()
                    }
                }
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        findViewById<LinearLayout>(R.id.ul_password_field_confirm).findViewById<EditText>(R.id.password).apply {
            addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    if (text != null) {
                        Log.d(TAG, "confirm text changed")
                        validation()
                    }
                }
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })
        }

        findViewById<Button>(R.id.ul_new_password_button_save_changes).apply {
            // This starts the button disabled, and the validation call at the end of onCreate then
            // sets it from the current text.
            isEnabled = false
            setOnClickListener {
                // Clears any earlier message before the request. The null checks skip the call
                // without a message when no ticket was received.
                updateError(null)
                if (baseUrl != null && ticket != null && newPassword != null) {
                    ulNewPasswordViewModel.newPassword(baseUrl!!, ticket!!, newPassword!!)
                }
            }
        }
    }

    private fun initObservers() {
        ulNewPasswordViewModel = ViewModelProvider(this)[ULNewPasswordViewModel::class.java]
        ulNewPasswordViewModel.newPasswordResult.observe(this) { result ->
            if (result == null || result.status == Result.Status.ERROR) {
                applyState(CompositeActivityState.LOADING_FINISH)
                val errorMessage = result?.error?.message ?: WebAppError.unknown.message
                updateError(errorMessage)
            } else if (result.status == Result.Status.LOADING) {
                applyState(CompositeActivityState.LOADING_START)
            } else {
                applyState(CompositeActivityState.LOADING_FINISH)

                // The flags are compared with the string "true", so only a String value "true"
                // counts as set.
                val map = result.data ?: emptyMap<String, Any?>()
                val successResult = map["success"] == "true"
                val errorResult = map["error"] == "true"
                val messageResult = map["message"] as String?
                val valueResult = map["value"] as String?

                if (map.isNotEmpty()) {
                    if (errorResult && messageResult != null) {
                        // The server message is treated as the name of a string resource.
                        // getIdentifier returns 0 when no such resource exists, which leads to the
                        // generic message.
                        val stringId = resources.getIdentifier(messageResult, "string", packageName)
                        if (stringId != 0) {
                            // getResourceName returns the full package:string/name form, so
                            // contains matches when the message is that resource's name. Given a
                            // value of "05", toIntOrNull turns it into 5, and "[times]" is
                            // replaced with "5".
                            val newGenMessage =
                                resources.getResourceName(R.string.error_user_password_equals_old_generations)
                            if (newGenMessage.contains(messageResult) && valueResult != null) {
                                updateError(
                                    getString(R.string.error_user_password_equals_old_generations).replace(
                                        "[times]", valueResult.toIntOrNull().toString()
                                    )
                                )
                            } else {
                                updateError(getString(stringId))
                            }
                        } else {
                            updateError(WebAppError.unknown.message)
                        }
                    } else if (successResult && valueResult != null) {
                        if (baseUrl != null && newPassword != null) {
                            username = valueResult
                            ulNewPasswordViewModel.login(baseUrl!!, valueResult, newPassword!!)
                        } else {
                            updateError(WebAppError.unknown.message)
                        }
                    } else {
                        updateError(WebAppError.unknown.message)
                    }
                } else {
                    updateError(WebAppError.unknown.message)
                }
            }
        }
        // A login result with data opens the login screen with the cleaned username, the base URL
        // and the token from that data.
        ulNewPasswordViewModel.loginResult.observe(this) { result ->
            if (result == null || result.status == Result.Status.ERROR) {
                applyState(CompositeActivityState.LOADING_FINISH)
                val errorMessage = result?.error?.message ?: WebAppError.unknown.message
                updateError(errorMessage)
            } else if (result.status == Result.Status.LOADING) {
                applyState(CompositeActivityState.LOADING_START)
            } else {
                applyState(CompositeActivityState.LOADING_FINISH)

                val data = result.data
                if (data != null) {
                    ActivityRouter.openLogin(
                        this@ULNewPasswordActivity,
                        username = username!!.ulUsernameClean,
                        nodeUrl = baseUrl,
                        token = data.jwtToken
                    )
                } else {
                    updateError(WebAppError.unknown.message)
                }
            }
        }
    }

    /**
     * Each rule is compiled and tested with containsMatchIn, and the ^ and $ anchors make the
     * length rule apply to the whole text. A passing rule strikes through its label and turns it
     * green, and a failing rule turns its label red. INVISIBLE keeps the checkmark's space in the
     * layout.
     */
    private fun validation() {
        val password =
            findViewById<LinearLayout>(R.id.ul_password_field_edit).findViewById<EditText>(R.id.password).text.toString()
        var validationCheckResult = true
        for (rule in validationRules.withIndex()) {
            val ruleIndex = rule.index
            val ruleRegex = rule.value
            val ruleCheckResult = Regex(ruleRegex).containsMatchIn(password)
            val label = findViewById<TextView>(validationLabels[ruleIndex])
            val checkmark = findViewById<ImageView>(validationCheckmarks[ruleIndex])
            val validateColor = resources.getColor(if (ruleCheckResult) R.color.base_Green else R.color.base_Red)

            label.apply {
                paint.isStrikeThruText = ruleCheckResult
                setTextColor(validateColor)
            }

            checkmark.visibility = if (ruleCheckResult) View.VISIBLE else View.INVISIBLE

            // This becomes false at the first failing rule and stays false. The loop still runs
            // through every rule, so each label is updated.
            if (validationCheckResult && !ruleCheckResult) {
                validationCheckResult = false
            }
        }

        val password2 = findViewById<LinearLayout>(R.id.ul_password_field_confirm).findViewById<EditText>(R.id.password)
        val confirmCheckResult = password == password2.text.toString()
        // The mismatch message goes through updateError, so any keystroke in either field replaces
        // a server error that is still showing.
        updateError(if (confirmCheckResult) null else getString(R.string.ul_new_password_confirm_error_label))

        val isValid = validationCheckResult && confirmCheckResult
        // The password is stored even when it is invalid, but the disabled button keeps it from
        // being sent.
        newPassword = password
        findViewById<Button>(R.id.ul_new_password_button_save_changes).isEnabled = isValid
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(MainActivity.TAG, "onNewIntent start")
        // The ticket is read before super.onNewIntent runs. The activity's intent is not replaced
        // here, so only ticket and baseUrl carry the new link.
        processTicket(intent)
        super.onNewIntent(intent)
        Log.d(MainActivity.TAG, "onNewIntent finish")
    }

    /**
     * Returns without any change when there is no data URI or its scheme is not https. For an
     * https URI the ticket is replaced even when it is null, but baseUrl changes only when a
     * ticket is present. A link without a ticket therefore clears the ticket and keeps the old
     * base URL.
     */
    private fun processTicket(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "https") {
            ticket = uri.getQueryParameter("ticket")
            if (ticket != null) {
                baseUrl = uri.getBaseUrl()
                Log.d(MainActivity.TAG, "newPassword ticket received \nbase url: $baseUrl")
            }
        }
    }

    /**
     * A null or empty message hides the line, and INVISIBLE keeps the line's space in the layout.
     */
    private fun updateError(errorMessage: String?) {
        findViewById<TextView>(R.id.ul_new_password_confirm_error).apply {
            if (errorMessage.isNullOrEmpty()) {
                text = ""
                visibility = View.INVISIBLE
            } else {
                text = errorMessage
                visibility = View.VISIBLE
            }
        }
    }
}
