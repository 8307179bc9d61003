/*
 * Base plugin that performs the actual login for the QR and URL subclasses. On CREATE it finds the
 * username and error views, gets the activity's default LoginViewModel and observes loginResult.
 * Subclasses fill baseUrlValue and tokenValue, then call login(). The observer turns loading into
 * LOADING_START, errors into a shown message, and success into opening the main screen. login()
 * needs CREATE to have run, since loginViewModel is lateinit.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositePlugin
import com.telvobex.android.mon.webapp.ui.view_models.LoginViewModel
import com.telvobex.android.mon.webapp.util.Result
import java.lang.ref.WeakReference

open class LoginPlugin(activity: WeakReference<CompositeActivity>) : CompositePlugin(activity) {
    private var usernameView: EditText? = null
    private var errorTextView: TextView? = null
    private lateinit var loginViewModel: LoginViewModel

    /**
     * Both start empty, and login() sends whatever the subclass has set, empty or not.
     */
    protected var baseUrlValue: String = ""
    protected var tokenValue: String = ""

    override fun onActivityState(state: CompositeActivityState) {
        when (state) {
            CompositeActivityState.CREATE -> {
                // With a cleared activity reference, nothing is assigned, and a later login()
                // would fail on the lateinit view model.
                getActivity().get()?.let { activity ->

                    // Setup UI elements
                    usernameView = activity.findViewById(R.id.username)
                    errorTextView = activity.findViewById(R.id.error_textview)

                    // Setup view model to login
                    loginViewModel = ViewModelProvider(activity).get(LoginViewModel::class.java)

                    // Observe login
                    loginViewModel.loginResult.observe(activity) { loginResult ->

                        // disable UI during login
                        if (loginResult.status == Result.Status.LOADING) {
                            activity.applyState(CompositeActivityState.LOADING_START)
                            return@observe
                        }

                        // Only ERROR counts as failure here; unlike the subclasses' SSO observers,
                        // a result with null data is treated as success.
                        if (loginResult == null || loginResult.status == Result.Status.ERROR) {
                            activity.applyState(CompositeActivityState.LOADING_FINISH)
                            getActivity().get()?.onActivityError(
                                CompositeActivityError.SET,
                                loginResult?.error?.message ?: WebAppError.unknown.message,
                            )
                            return@observe
                        } else {
                            getActivity().get()?.onActivityError(CompositeActivityError.CLEAR)
                        }

                        // Loading is ended before navigating to the main screen.
                        activity.applyState(CompositeActivityState.LOADING_FINISH)

                        // Open the main screen once login succeeded
                        ActivityRouter.openMain(activity)
                    }
                }
            }
            else -> {
            }
        }
    }

    // Not exposed
    protected fun login() {
        // Clears any earlier error before the new attempt. The outcome comes back asynchronously
        // through the loginResult observer.
        getActivity().get()?.onActivityError(CompositeActivityError.CLEAR)

        loginViewModel.login(
            baseUrlValue,
            tokenValue,
        )
    }
}
