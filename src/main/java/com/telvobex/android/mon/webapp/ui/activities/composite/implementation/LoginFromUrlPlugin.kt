/*
 * Starts a login from whatever the activity's intent carries. That can be an https link whose last
 * path segment is ssoTicketLogin or moba and which has a jwt or ticket query, an app link with an
 * authLink parameter, or a "login" string-array extra. CREATE sets up a keyed ULLoginViewModel and
 * observer like the QR plugin, then checks the launch intent; onNewIntent repeats the checks for
 * intents delivered later. A known token leads straight to the inherited login. Otherwise the view
 * model exchanges a JWT or ticket, and its ssoResult triggers login with the baseUrlValue recorded
 * beforehand.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.view_models.ULLoginViewModel
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.getBaseUrl
import com.telvobex.android.mon.webapp.util.getJwt
import com.telvobex.android.mon.webapp.util.isAppLink
import java.lang.ref.WeakReference

class LoginFromUrlPlugin(activity: WeakReference<CompositeActivity>) : LoginPlugin(activity) {
    private lateinit var ulLoginViewModel: ULLoginViewModel

    override fun onActivityState(state: CompositeActivityState) {
        // Called first so LoginPlugin has assigned loginViewModel before any super.login() below.
        super.onActivityState(state)

        when (state) {
            CompositeActivityState.CREATE -> {

                // If the activity is gone, no view model is assigned, and later intents reaching
                // onNewIntent would hit the unset lateinit.
                getActivity().get()?.let { activity ->

                    ulLoginViewModel = ViewModelProvider(activity).get(
                        "LoginFromUrlPlugin",
                        ULLoginViewModel::class.java,
                    )

                    // The key "LoginFromUrlPlugin" separates this instance from other keyed
                    // ULLoginViewModel instances in the activity.
                    ulLoginViewModel.ssoResult.observe(activity) { result ->

                        // disable UI during login
                        if (result.status == Result.Status.LOADING) {
                            activity.applyState(CompositeActivityState.LOADING_START)
                            return@observe
                        }

                        // Both ERROR and a result without data count as failure, with
                        // WebAppError.unknown as the fallback message.
                        if (result.status == Result.Status.ERROR || result.data == null) {
                            activity.applyState(CompositeActivityState.LOADING_FINISH)
                            activity.onActivityError(
                                CompositeActivityError.SET,
                                result?.error?.message ?: WebAppError.unknown.message,
                            )
                            return@observe
                        } else {
                            activity.onActivityError(CompositeActivityError.CLEAR)
                        }

                        activity.applyState(CompositeActivityState.LOADING_FINISH)

                        // Pairs the exchanged token with the baseUrlValue recorded by
                        // processSSOLogin or processMOBALogin.
                        tokenValue = result.data.jwtToken
                        Log.d("LoginFromUrlPlugin", "onActivityState getSSOResult - super.login()")
                        super.login()
                    }

                    // If i had received a link
                    if (Intent.ACTION_VIEW == activity.intent.action) {
                        // For view intents, SSO parsing is tried first and app-link parsing
                        // second. Both paths return, so the "login" extra is never read for a view
                        // intent, even when neither parser matched.
                        if (processSSOLogin(activity.intent)) {
                            return
                        } // SSO support
                        processMOBALogin(activity.intent) // app link support
                        return
                    }

                    // If i had received credentials
                    if (activity.intent.hasExtra("login")) {
                        // Array layout: index 0 is the username, 1 the base URL, and 2 the token.
                        val data = activity.intent.getStringArrayExtra("login")
                        val username = data?.get(0)
                        val baseUrlValue = data?.get(1)
                        val tokenValue = data?.get(2)
                        // With no base URL nothing happens. A token leads to an immediate login.
                        // With no token but a username, only getNodes is called.
                        if (baseUrlValue != null) {
                            // The explicit this is needed because the locals shadow the inherited
                            // properties.
                            this.baseUrlValue = baseUrlValue
                            if (tokenValue != null) {
                                this.tokenValue = tokenValue
                                Log.d("LoginFromUrlPlugin", "onActivityState EXTRA_LOGIN - super.login()")
                                super.login()
                            } else {
                                if (username != null) {
                                    // Only hands the username and base URL to the view model; no
                                    // login starts here.
                                    ulLoginViewModel.getNodes(username, baseUrlValue)
                                }
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onNewIntent(intent: Intent) {
        // Unlike CREATE, there is no view-intent check here; any intent is run through both link
        // parsers.
        super.onNewIntent(intent)

        // The "||" makes the app-link parser run only when SSO returned false. The extra is read
        // only when both return false, including when the app link had bad parameters.
        if (!(processSSOLogin(intent) || processMOBALogin(intent))) {
            if (intent.hasExtra("login")) {
                val data = intent.getStringArrayExtra("login")
                val username = data?.get(0)
                val baseUrlValue = data?.get(1)
                val tokenValue = data?.get(2)
                if (baseUrlValue != null) {
                    this.baseUrlValue = baseUrlValue
                    if (tokenValue != null) {
                        this.tokenValue = tokenValue
                        Log.d("LoginFromUrlPlugin", "onActivityState onNewIntent - super.login()")
                        super.login()
                    } else {
                        if (username != null) {
                            ulLoginViewModel.getNodes(username, baseUrlValue)
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the https scheme and a last path segment of ssoTicketLogin or moba. A jwt parameter
     * takes precedence over a ticket; for example, a link with only ticket set calls
     * getTokenCodeByTicket and returns true.
     */
    private fun processSSOLogin(intent: Intent): Boolean {
        val data = intent.data
        if (data != null &&
            data.scheme == "https" &&
            listOf("ssoTicketLogin", "moba").contains(data.lastPathSegment)
        ) {
            // Set as soon as the link matches, even when neither parameter follows and the method
            // returns false.
            baseUrlValue = data.getBaseUrl()

            when {
                // If jwt is listed but getQueryParameter yields null, the ticket branch is not
                // tried and the method returns false.
                data.queryParameterNames.contains("jwt") -> {
                    data.getQueryParameter("jwt")?.let {
                        val baseUrl = data.getBaseUrl()
                        Log.d(TAG, "ssoTicketLogin JWT received \nbase url: $baseUrl")
                        ulLoginViewModel.getTokenCodeByJWT(baseUrl, it)
                        return true
                    }
                }

                data.queryParameterNames.contains("ticket") -> {
                    data.getQueryParameter("ticket")?.let {
                        val baseUrl = data.getBaseUrl()
                        Log.d(TAG, "ssoTicketLogin ticket received \nbase url: $baseUrl")
                        ulLoginViewModel.getTokenCodeByTicket(baseUrl, it)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true only after starting a JWT exchange. A non-app link returns false quietly, while
     * bad parameters show a toast and return false.
     */
    private fun processMOBALogin(intent: Intent): Boolean {
        intent.data?.let {
            if (it.toString().isAppLink()) {
                val authLink = it.getQueryParameter("authLink")
                // The authLink value is itself a URI, and the JWT is read from it rather than from
                // the outer link.
                val jwt = authLink?.let { link -> Uri.parse(link) }?.getJwt()
                if (authLink == null || jwt == null) {
                    Toast.makeText(
                        getActivity().get() as Context,
                        "Unable to log in with app link: incorrect parameters",
                        Toast.LENGTH_LONG,
                    ).show()
                    return false
                }
                // The base URL likewise comes from the inner authLink, not from the link that
                // opened the app.
                baseUrlValue = Uri.parse(authLink).getBaseUrl()
                ulLoginViewModel.getTokenCodeByJWT(baseUrlValue, jwt)
                return true
            }
        }
        return false
    }
}
