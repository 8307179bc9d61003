/*
 * Drives the login screen: it fills the username and password fields from a custom-scheme VIEW
 * intent or from a QR scan result, checks that both are non-empty, and hands them to
 * LoginViewModel. The view model's loginResult LiveData reports back to the screen: LOADING shows
 * the progress dialog, ERROR shows a message under the password field, and any other status opens
 * MainActivity. onCreate reads the "is_dismissible" extra before initControls, because
 * initControls uses that flag to show the already-authorized button. The ACTION_VIEW branch runs
 * after initControls, because it writes into the fields that initControls assigns.
 */
package com.telvobex.android.mon.webapp.ui.activities

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.telvobex.android.mon.webapp.ApplicationData
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.UserData
import com.telvobex.android.mon.webapp.ui.WebAppProgressDialog
import com.telvobex.android.mon.webapp.ui.view_models.LoginViewModel
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.Utils

import java.lang.ref.WeakReference

class LoginActivity : WebAppActivity() {
    /**
     * Decides whether back closes the screen directly or needs a double press that moves the task
     * to the background.
     */
    private var isDismissible = false
    private lateinit var progressDialog: WebAppProgressDialog
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var usernameError: TextView
    private lateinit var passwordError: TextView
    private lateinit var model: LoginViewModel

    companion object {
        internal val TAG: String = LoginActivity::class.java.simpleName

        /**
         * Passed to startActivityForResult for QrScanActivity and matched again in
         * onActivityResult.
         */
        internal val QR_AUTH_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.login_toolbar_title)

        val loginDescription = findViewById<TextView>(R.id.login_description)
        val formattedHTML = Utils.getFormattedHTML(getString(R.string.login_description))
        loginDescription.setText(SpannableStringBuilder(formattedHTML))

        val extras = intent.extras
        // A missing extras bundle or a missing key both give false.
        isDismissible = extras != null && extras.getBoolean("is_dismissible")
        initObservers()
        initControls()

        // A custom url scheme carrying the credentials as query parameters fills the fields; the
        // user confirms them with the login button.
        if (Intent.ACTION_VIEW == intent.action) {
            val db = AppDatabase.getAppDatabase()
            // When a user is already stored, the activity finishes without touching the fields.
            if (db.getCurrentUser() != null) {
                Log.e(TAG, "Unable to login with custom url scheme because other user is logged in")
                finish()
                return
            }
            val data = intent.data
            // These locals shadow the fields, so the fields are reached through this below; each
            // stays null when the URI is absent or lacks the parameter.
            var username: String? = null
            var password: String? = null
            if (data != null) {
                username = data.getQueryParameter("username")
                password = data.getQueryParameter("password")
            }
            this.username.setText(username)
            this.password.setText(password)
        }
    }

    override fun onPause() {
        // Hides the dialog whenever the activity pauses; a later LOADING result shows it again.
        progressDialog.hide()
        super.onPause()
    }

    fun onChooseAlreadyAuthorized(v: View) {
        // Calls the base back handling directly, so the double-press rule in onBackPressed is
        // skipped.
        super.onBackPressed()
    }

    @Suppress("DEPRECATION")
    internal fun readQrForLogin() {
        val intent = Intent(this, QrScanActivity::class.java)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, QR_AUTH_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without data returns here, so only a non-OK result that carries data shows
        // qr_read_error.
        if (data == null) {
            return
        }
        when (requestCode) {
            QR_AUTH_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val username = data.getStringExtra("username")
                    val password = data.getStringExtra("password")
                    this.username.setText(username)
                    this.password.setText(password)
                    // Scanned credentials are submitted at once, whereas credentials from the URL
                    // scheme wait for the login button.
                    login()
                } else {
                    setErrorDescription(null, getString(R.string.qr_read_error))
                }
            }
        }
    }

    override fun onBackPressed() {
        if (isDismissible) {
            super.onBackPressed()
            return
        }

        // A second back press within the interval sends the app to the background
        if (mBackPressed + timeInterval > System.currentTimeMillis()) {
            moveTaskToBack(true)
            return
        } else {
            Toast.makeText(baseContext, R.string.exit_toast_message, Toast.LENGTH_SHORT).show()
        }

        // Only reached on a press that did not background the task, so it records the start of a
        // new interval.
        mBackPressed = System.currentTimeMillis()
    }

    private fun login() {
        val username = username.text.toString()
        val password = password.text.toString()
        if (!isUserInputValid(username)) {
            // An empty but non-null description still shows the error view and the incorrect
            // background for the username; passing null for the password clears that field's
            // error.
            setErrorDescription("", null)
            return
        }

        if (!isUserInputValid(password)) {
            setErrorDescription(null, "")
            return
        }

        // The outcome arrives asynchronously through the loginResult observer set up in
        // initObservers.
        model.login(username, password)
    }

    private fun isUserInputValid(input: String): Boolean {
        return input.isNotEmpty()
    }

    /**
     * For each field, null hides the error and restores the normal background, while any non-null
     * text, even empty, shows the error view and the incorrect background; both fields are updated
     * on every call.
     */
    private fun setErrorDescription(usernameErrorDescription: String?, passwordErrorDescription: String?) {
        if (usernameErrorDescription == null) {
            usernameError.visibility = View.GONE
            username.setBackgroundResource(R.drawable.text_input)
        } else {
            usernameError.text = usernameErrorDescription
            usernameError.visibility = View.VISIBLE
            username.setBackgroundResource(R.drawable.text_input_incorrect)
        }

        if (passwordErrorDescription == null) {
            passwordError.visibility = View.GONE
            password.setBackgroundResource(R.drawable.text_input)
        } else {
            passwordError.text = passwordErrorDescription
            // Server messages shown under the password field get clickable web and email links.
            Linkify.addLinks(passwordError, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            passwordError.visibility = View.VISIBLE
            password.setBackgroundResource(R.drawable.text_input_incorrect)
        }
    }

    private fun initObservers() {
        model = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        model.loginResult.observe(this,
                object : Observer<Result<UserData>> {
                    override fun onChanged(result: Result<UserData>?) {
                        // A null result is handled like an error.
                        if (result == null || result.status == Result.Status.ERROR) {
                            progressDialog.hide()
                            val error = result?.error
                            var message = error?.message
                            // Falls back to the WebAppError.unknown message when the result, its
                            // error or the error's message is missing.
                            if (result == null || error == null || message == null) {
                                message = WebAppError.unknown.message
                            }
                            setErrorDescription(null, message)
                            return
                        }

                        if (result.status == Result.Status.LOADING) {
                            progressDialog.show(getString(R.string.wait_dialog_message))
                            return
                        }

                        // Any status other than ERROR or LOADING is treated as a successful login.
                        setErrorDescription(null, null)
                        progressDialog.hide()
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                    }
                })
    }

    fun hideKeyboard(activity: Activity) {
        // When nothing has focus, a new View is created so that hideKeyboard always receives a
        // non-null view.
        val view: View = activity.currentFocus ?: View(activity)

        hideKeyboard(activity, view)
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun initControls() {
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)

        // Tapping the background of the form hides the soft keyboard.
        findViewById<LinearLayout>(R.id.login_layout).setOnClickListener {
            hideKeyboard(this)
        }

        usernameError = findViewById(R.id.username_error)
        passwordError = findViewById(R.id.password_error)

        progressDialog = WebAppProgressDialog(this)

        findViewById<Button>(R.id.activate).setOnClickListener {
            login()
        }

        val alreadyAuthorizedButton = findViewById<Button>(R.id.choose_already_authorized_text)
        alreadyAuthorizedButton.setPaintFlags(alreadyAuthorizedButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        // Relies on isDismissible being set in onCreate before initControls runs.
        alreadyAuthorizedButton.visibility = if (isDismissible) View.VISIBLE else View.GONE

        val contactSupportButton = findViewById<Button>(R.id.contact_support)
        contactSupportButton.setPaintFlags(contactSupportButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        contactSupportButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(getString(R.string.login_contact_support_url))
            startActivity(intent)
        }
        // The "tt" build flavor hides the support link.
        if (BuildConfig.FLAVOR == "tt") {
            contactSupportButton.visibility = View.GONE
        }

        val helpOnClickListener = View.OnClickListener { _ ->
            val help = Intent(this, HelpActivity::class.java)
            // HelpActivity receives the help URL for new users through the "help_url" extra.
            help.putExtra("help_url", BaseApplication.instance.getHelpFileUrl(R.string.help_new_user))
            startActivity(help)
        }

        val helpButton = findViewById<Button>(R.id.show_help)
        helpButton.setPaintFlags(helpButton.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        helpButton.setOnClickListener(helpOnClickListener)

        findViewById<ImageButton>(R.id.show_help2).setOnClickListener(helpOnClickListener)

        if (ApplicationData.qrCodeAuthorizationEnabled()) {
            // The click handler reaches the activity through a weak reference, so the toast is
            // shown only while the activity can still be reached.
            val weakActivity = WeakReference<Activity>(this)
            val qrButton = findViewById<ImageButton>(R.id.scan_qr_button)
            qrButton.visibility = View.VISIBLE
            qrButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    fun showToast(message: Int) {
                        weakActivity.get()?.let {
                            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
                        }
                    }
                    // When a rationale is needed, the rationale dialog leads to a permission
                    // request; a grant starts the scan and a denial shows a toast. Without a
                    // rationale, GRANTED scans, DENIED toasts, and any other check result does
                    // nothing.
                    if (Permissions.needShowRationaleFor(Permissions.Permission.CAMERA)) {
                        Permissions.showRationaleFor(this@LoginActivity, Permissions.Permission.CAMERA,
                            getString(R.string.camera_permission_rationale),
                            {
                                Permissions.request(Permissions.Permission.CAMERA, this@LoginActivity,
                                    {
                                       readQrForLogin()
                                    }, {
                                        showToast(R.string.camera_permission_denied)
                                    })
                            })
                    } else when (Permissions.check(Permissions.Permission.CAMERA)) {
                        Permissions.CheckResult.GRANTED -> readQrForLogin()
                        Permissions.CheckResult.DENIED -> showToast(R.string.camera_permission_denied)
                        else -> { }
                    }
                }
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        // The Permissions helper handles the result first; the base handler runs only when the
        // helper returns false.
        if (!Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
