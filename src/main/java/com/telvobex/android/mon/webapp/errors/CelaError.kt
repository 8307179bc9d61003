/*
 * Turns a failed Retrofit response from the CELA service into a coded error with a localized
 * message. errorFromResponse parses the error body as JSON with Gson, reads its "error" number and
 * maps that to a CelaErrorCode. message resolves a string resource from the stored context each
 * time it is read. Any missing, malformed or unrecognized value falls back to
 * ERROR_CODE_UNKNOWN_ERROR.
 */
package com.telvobex.android.mon.webapp.errors

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.errors.CelaError.CelaErrorCode.*
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Response

class CelaError(private val context: Context, val code: CelaErrorCode): WebAppError(null) {
    /**
     * Nothing is passed to the superclass, so this getter is the only source of the text.
     */
    override val message: String
        get() = when(code) {
            ERROR_CODE_NON_EXISTENT_CODE -> context.getString(R.string.cela_auth_code_not_exist)
            ERROR_CODE_MAX_DEVICES_FOR_GIVEN_CODE -> context.getString(R.string.cela_auth_devices_max_number)
            ERROR_CODE_LICENSE_INACTIVE -> context.getString(R.string.cela_auth_license_inactive)
            ERROR_CODE_CODE_NOT_ACTIVATED -> context.getString(R.string.cela_auth_code_inactive)
            ERROR_CODE_UNKNOWN_ERROR -> context.getString(R.string.cela_error)
        }

    /**
     * The values are powers of two, but codeFrom matches them exactly rather than as bit flags, so
     * a combined value such as 3 maps to ERROR_CODE_UNKNOWN_ERROR.
     */
    enum class CelaErrorCode(val errorCode: Int) {
        ERROR_CODE_NON_EXISTENT_CODE(1),
        ERROR_CODE_MAX_DEVICES_FOR_GIVEN_CODE(2),
        ERROR_CODE_LICENSE_INACTIVE(4),
        ERROR_CODE_CODE_NOT_ACTIVATED(8),
        ERROR_CODE_UNKNOWN_ERROR(16)
    }

    companion object {
        private const val keyError = "error"
        private const val TAG = "CelaError"

        fun errorFromResponse(errorResponse: Response<*>): CelaError {
            val converter: Converter<ResponseBody, Map<String, Any>> = CelaErrorResponseConverterFactory.create().responseBodyConvert()
            var map: Map<String, Any>? = null
            try {
                val body = errorResponse.errorBody()
                map = if(body != null) converter.convert(body) else null
            } catch (ignored: Exception) { Log.e(TAG, "Cannot extract CELA error object from response body") }
            val errorCodeVal = map?.get(keyError)
            // Gson reads untyped JSON numbers into a Map as Double, so {"error": 4} yields 4.0. A
            // string such as "4" is not a Double and falls through to the unknown code.
            val errorCodeParsed = if(errorCodeVal is Double) errorCodeVal else null
            // toInt truncates, so 4.0 becomes 4, which is ERROR_CODE_LICENSE_INACTIVE.
            val errorCodeInt = errorCodeParsed?.toInt() ?: ERROR_CODE_UNKNOWN_ERROR.errorCode
            return CelaError(BaseApplication.context, codeFrom(errorCodeInt))
        }

        private fun codeFrom(value: Int): CelaErrorCode {
            return when(value) {
                ERROR_CODE_NON_EXISTENT_CODE.errorCode -> ERROR_CODE_NON_EXISTENT_CODE
                ERROR_CODE_MAX_DEVICES_FOR_GIVEN_CODE.errorCode -> ERROR_CODE_MAX_DEVICES_FOR_GIVEN_CODE
                ERROR_CODE_LICENSE_INACTIVE.errorCode -> ERROR_CODE_LICENSE_INACTIVE
                ERROR_CODE_CODE_NOT_ACTIVATED.errorCode -> ERROR_CODE_CODE_NOT_ACTIVATED
                ERROR_CODE_UNKNOWN_ERROR.errorCode -> ERROR_CODE_UNKNOWN_ERROR
                else -> ERROR_CODE_UNKNOWN_ERROR
            }
        }
    }

    /**
     * Used only inside errorFromResponse, to build the converter that reads the error body.
     */
    private class CelaErrorResponseConverterFactory : Converter.Factory() {
        @Suppress("UNCHECKED_CAST")
        fun responseBodyConvert() = Converter<ResponseBody, Map<String, Any>> { body ->
            val gson = Gson()
            // The unchecked cast keeps a JSON null body as a null map instead of throwing.
            return@Converter (gson.fromJson<Any>(gson.newJsonReader(body.charStream()),
                Map::class.java) as Map<String, Any>?)
        }

        companion object {
            fun create() = CelaErrorResponseConverterFactory()
        }
    }
}
