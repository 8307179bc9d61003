/*
 * Adds QR-code sign-in to the composite login screen. On CREATE it gets its own keyed
 * ULLoginViewModel, observes its SSO result, and shows the scan button, whose click checks camera
 * permission before opening the scanner. The scanner's answer reaches onActivityResult, which
 * reads a link, takes a JWT and base URL from it and asks the view model to exchange the JWT. The
 * observer then stores the returned token and calls the inherited login, which LoginPlugin
 * completes. The view model is assigned only during CREATE, so onActivityResult depends on CREATE
 * having run first.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite.implementation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.WebAppError
import com.telvobex.android.mon.webapp.ui.activities.ActivityRouter
import com.telvobex.android.mon.webapp.ui.activities.ULLoginActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivity
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityError
import com.telvobex.android.mon.webapp.ui.activities.composite.CompositeActivityState
import com.telvobex.android.mon.webapp.ui.view_models.ULLoginViewModel
import com.telvobex.android.mon.webapp.util.Permissions
import com.telvobex.android.mon.webapp.util.Permissions.CheckResult
import com.telvobex.android.mon.webapp.util.Permissions.Permission.CAMERA
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.getBaseUrl
import com.telvobex.android.mon.webapp.util.getJwt
import java.lang.ref.WeakReference

class LoginFromQrCodePlugin(activity: WeakReference<CompositeActivity>) : LoginPlugin(activity) {
    /**
     * Assigned only in the CREATE branch; touching it before that throws because it is lateinit.
     */
    private lateinit var ulLoginViewModel: ULLoginViewModel

    override fun onActivityState(state: CompositeActivityState) {
        // The super call must come first: LoginPlugin assigns loginViewModel during CREATE, and
        // super.login() in the observer below needs it.
        super.onActivityState(state)

        when (state) {
            CompositeActivityState.CREATE -> {

                // If the weak reference is already cleared, nothing is set up, including the view
                // model and the button.
                getActivity().get()?.let { activity ->

                    ulLoginViewModel = ViewModelProvider(activity).get(
                        "LoginFromQrCodePlugin",
                        ULLoginViewModel::class.java,
                    )

                    // The "LoginFromQrCodePlugin" key keeps this view model separate from other
                    // ULLoginViewModel instances in the same activity store. The observer maps
                    // LOADING to LOADING_START, failures to an error message, and success to
                    // storing the token and logging in.
                    ulLoginViewModel.ssoResult.observe(activity) { result ->

                        // disable UI during login
                        if (result.status == Result.Status.LOADING) {
                            activity.applyState(CompositeActivityState.LOADING_START)
                            return@observe
                        }

                        // A result that is not ERROR but has null data is still treated as a
                        // failure. The message falls back to WebAppError.unknown when the result
                        // carries none.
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

                        // baseUrlValue was set in onActivityResult before the exchange started, so
                        // login() sends it together with this token.
                        tokenValue = result.data.jwtToken
                        Log.d("LoginFromQrCodePlugin", "super.login()")
                        super.login()
                    }

                    activity.findViewById<View>(R.id.scan_qr_button)?.apply {
                        visibility = View.VISIBLE
                        setOnClickListener {
                            // When a rationale is due, the permission is requested only after the
                            // rationale callback runs. Either request path calls readQrForLogin on
                            // grant and shows a toast on denial.
                            if (Permissions.needShowRationaleFor(activity, CAMERA)) {
                                Permissions.showRationaleFor(activity, activity.getString(R.string.camera_permission_rationale)) {
                                    Permissions.request(
                                        CAMERA,
                                        activity,
                                        ::readQrForLogin,
                                        { showToast(R.string.camera_permission_denied) },
                                    )
                                }
                            } else {
                                // Only GRANTED and DENIED are handled; for GRANTED the scanner
                                // opens at once without a request.
                                when (Permissions.check(CAMERA)) {
                                    CheckResult.GRANTED -> readQrForLogin()
                                    CheckResult.DENIED -> Permissions.request(
                                        CAMERA,
                                        activity,
                                        ::readQrForLogin,
                                        { showToast(R.string.camera_permission_denied) },
                                    )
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

    /**
     * Opens the scanner through ActivityRouter; its result is read in onActivityResult.
     */
    private fun readQrForLogin() {
        getActivity().get()?.let { activity ->
            ActivityRouter.openQrScanner(activity)
        }
    }

    /**
     * Suppresses the warning for the pre-TIRAMISU getParcelableExtra overload used below.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        val activity = getActivity().get() ?: return
        // Results with any other request code are left to the super call.
        if (requestCode == ULLoginActivity.QR_AUTH_REQUEST_CODE) {
            // API 33 and later use the typed overload; older versions use the untyped one.
            val authLink = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getParcelableExtra("auth_link", Uri::class.java)
            } else {
                data.getParcelableExtra<Uri>("auth_link")
            }
            val jwt = authLink?.getJwt()
            // All three conditions are needed. For example, a cancelled scan gives a non-OK code,
            // and a link without a JWT gives a null jwt; both show qr_read_error and start no
            // exchange.
            if (resultCode == Activity.RESULT_OK && authLink != null && jwt != null) {
                baseUrlValue = authLink.getBaseUrl()
                Log.d("LoginFromQrCodePlugin", "baseUrlValue is: $baseUrlValue")

                // The reply arrives through the ssoResult observer set up in CREATE, which then
                // calls login().
                ulLoginViewModel.getTokenCodeByJWT(baseUrlValue, jwt)
            } else {
                activity.onActivityError(
                    CompositeActivityError.SET,
                    activity.getString(R.string.qr_read_error),
                )
            }
        }
    }
}
