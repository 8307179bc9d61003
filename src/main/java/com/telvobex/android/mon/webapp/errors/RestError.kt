/*
 * Wraps a failed Retrofit response. message is the HTTP reason phrase, or a localized
 * unknown-error string when that phrase is blank, and code is the HTTP status.
 */
package com.telvobex.android.mon.webapp.errors

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import retrofit2.Response

class RestError(private val errorResponse: Response<*>): WebAppError(errorResponse.message()) {
    override val message: String
        get() = errorResponse.message().ifBlank { BaseApplication.instance.getString(R.string.rest_error_unknown) }

    val code: Int
        get() = errorResponse.code()
}
