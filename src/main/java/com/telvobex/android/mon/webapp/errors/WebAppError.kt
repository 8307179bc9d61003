/*
 * Sealed base for the app's errors, forcing each subclass to supply a non-null message.
 */
package com.telvobex.android.mon.webapp.errors

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R

sealed class WebAppError(message: String?): Throwable(message) {
    abstract override val message: String
    companion object {
        /**
         * The unknown and offline getters build a new ApplicationError on every access.
         */
        val unknown: ApplicationError get() {
            return ApplicationError(BaseApplication.instance.getString(R.string.rest_error_unknown))
        }

        val offline: ApplicationError get() {
            return ApplicationError("Offline files not downloaded")
        }
    }
}
