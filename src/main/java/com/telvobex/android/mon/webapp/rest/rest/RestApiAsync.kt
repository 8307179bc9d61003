/*
 * Wraps a Retrofit service so that each request method starts its own coroutine on Dispatchers.IO
 * with async, runs the call synchronously with execute(), and turns the Response into a body, Unit
 * or an exception. ApplicationError carries messages meant for the user, TokenError signals a
 * failed token refresh, and RestError covers the other failures. The JWT and ticket logins make a
 * first call and then read the token through getTokenBySessionCookie on the same restApi.
 * safeApiCall guards the profile, timestamp, settings and session-reporting calls: on a 403 with a
 * known userUUID it runs getTokenRefresh and then repeats the call once. getTokenRefresh stores
 * the new JWT for that stored user and syncs cookies.
 */
package com.telvobex.android.mon.webapp.rest.rest

import android.util.Log
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.errors.ApplicationError
import com.telvobex.android.mon.webapp.errors.RestError
import com.telvobex.android.mon.webapp.errors.TokenError
import com.telvobex.android.mon.webapp.errors.TokenError.TokenErrorValue
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.UserToken
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.storage.entity.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import retrofit2.Response

/**
 * The constructor is private, so instances come only from the companion factories, which build the
 * restApi through ServerApi.
 */
class RestApiAsync private constructor(val restApi: RestApi, private val userUUID: String?) {

	companion object {
		private const val TAG = "RestApiAsync"

		/**
		 * Only this factory passes a userUUID, and that value is what lets safeApiCall refresh on
		 * 403 and getTokenRefresh update the stored user; the other two factories pass null, so
		 * those paths stay inactive.
		 */
		fun instance(userUUID: String? = null, baseUrl: String, enableLogging: Boolean = true) = RestApiAsync(ServerApi.newRestApiInstance(userUUID, baseUrl, enableLogging), userUUID)
		fun instance(baseUrl: String, username: String, password: String) = RestApiAsync(ServerApi.newRestApiInstance(baseUrl, username, password), null)
		fun instance(baseUrl: String) = RestApiAsync(ServerApi.newRestApiInstance(baseUrl), null)
	}

	/**
	 * Each call makes a fresh scope that is not tied to any lifecycle, so callers must await the
	 * Deferred, and exceptions thrown inside only surface there.
	 */
	fun getTokenBySessionCookie() = CoroutineScope(Dispatchers.IO).async {
		val response: Response<UserToken> = restApi.getTokenBySessionCookie().execute()
		when {
			// The null check on the body comes before !!, so a successful empty body falls through
			// to RestError instead of crashing.
			response.isSuccessful() && response.body() != null -> response.body()!!
			response.code() == 403 -> throw ApplicationError("Please check your password and try again")
			else -> throw RestError(response)
		}
	}

	/**
	 * Only the success of the JWT call is checked and its body is ignored; the returned token
	 * comes from the second call, which has its own 403 and error mapping.
	 */
	fun getTokenByJWT(jwt: String) = CoroutineScope(Dispatchers.IO).async {
		val response = restApi.getTokenByJWT(jwt).execute()
		when {
			response.isSuccessful() -> {
				val tokenResponse = restApi.getTokenBySessionCookie().execute()
				when {
					tokenResponse.isSuccessful() && tokenResponse.body() != null -> tokenResponse.body()!!
					tokenResponse.code() == 403 -> throw ApplicationError("Please check your password and try again")
					else -> throw RestError(tokenResponse)
				}
			}
			response.code() == 403 -> throw ApplicationError("Please check your password and try again")
			else -> throw RestError(response)
		}
	}

	/**
	 * Same two-step flow as getTokenByJWT, with a ticket as the first credential.
	 */
	fun getTokenByTicket(ticket: String) = CoroutineScope(Dispatchers.IO).async {
		val response = restApi.getTokenByTicket(ticket).execute()
		when {
			response.isSuccessful() -> {
				val tokenResponse = restApi.getTokenBySessionCookie().execute()
				when {
					tokenResponse.isSuccessful() && tokenResponse.body() != null -> tokenResponse.body()!!
					tokenResponse.code() == 403 -> throw ApplicationError("Please check your password and try again")
					else -> throw RestError(tokenResponse)
				}
			}
			response.code() == 403 -> throw ApplicationError("Please check your password and try again")
			else -> throw RestError(response)
		}
	}

	fun getToken() = CoroutineScope(Dispatchers.IO).async {
		val response: Response<UserToken> = restApi.getToken().execute()
		// The status headers are read before branching because only the failure branches use them.
		val loginStatus = response.headers().get("X-Login-Status")
		val accountStatus = response.headers().get("X-Account-Status")
		when {
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			loginStatus != null -> {
				// getIdentifier looks for a string resource whose name equals the header value,
				// inside the app's package, and returns 0 when there is none; a header value "foo"
				// with no such resource therefore becomes the message "foo" itself.
				val msgResId = BaseApplication.context.resources.getIdentifier(loginStatus, "string", BaseApplication.context.resources.getResourcePackageName(R.string.app_name))
				var msg = if (msgResId != 0) BaseApplication.context.resources.getString(msgResId) else loginStatus
				val attemptsLeft = response.headers().get("X-Attempts-Left")
				// The placeholders are filled only when their headers exist; for example "[times]"
				// with X-Attempts-Left "2" becomes "2", and a missing header leaves the
				// placeholder text in the message.
				if (attemptsLeft != null) msg = msg.replace("[times]", attemptsLeft)
				val blockedMinutes = response.headers().get("X-Blocked-Minutes")
				if (blockedMinutes != null) msg = msg.replace("[minutes]", blockedMinutes)
				throw ApplicationError(msg)
			}
			// X-Login-Status is checked first, so this branch runs only for failures that lack it
			// but carry X-Account-Status.
			accountStatus != null -> {
				var msg: String? = response.headers().get("X-Login-Custom-Error")
				// A value such as "\"Account locked\"" matches, and group 1 yields Account locked;
				// unquoted values are used unchanged.
				if (msg != null && "^\"(.*)\"$".toRegex().containsMatchIn(msg)) {
					// strip the surrounding quotes from X-Login-Custom-Error
					val result = "^\"(.*)\"$".toRegex().find(msg)
					if (result != null && result.groups.size > 1) msg = result.groups[1]?.value
				}
				// If the custom error is absent or empty after stripping, the message falls back
				// to a string resource named after X-Account-Status, or to the raw header value.
				if (msg.isNullOrEmpty()) {
					val msgResId = BaseApplication.context.resources.getIdentifier(accountStatus, "string", BaseApplication.context.resources.getResourcePackageName(R.string.app_name))
					msg = if (msgResId != 0) BaseApplication.context.resources.getString(msgResId) else accountStatus
				}
				msg = msg.replace("\uFFFD", "") // remove U+FFFD replacement characters
				throw ApplicationError(msg)
			}
			// A plain 403 is reached only when neither status header is present.
			response.code() == 403 -> throw ApplicationError("Please check your password and try again")
			else -> throw RestError(response)
		}
	}

	fun getTokenRefresh(jwt: String) = CoroutineScope(Dispatchers.IO).async {
		Log.d(TAG, "getTokenRefresh")
		val response = restApi.getTokenRefresh(jwt).execute()
		// The body is read once so that the success check and the stored token use the same
		// object.
		val token = response.body()
		when {
			response.isSuccessful() && token != null -> {
				Log.d(TAG, "getTokenRefresh success")
				// The database is updated only when both the userUUID and its stored user exist;
				// otherwise the refresh is just logged, and the token is still returned.
				if (userUUID != null) {
					val user = AppDatabase.getAppDatabase().getUser(userUUID)
					if (user != null) {
						user.token = token.jwtToken
						AppDatabase.getAppDatabase().setUser(user, false)
					} else Log.d(TAG, "getTokenRefresh success but no user $userUUID")
				} else Log.d(TAG, "getTokenRefresh success but userUUID is null")
				// Cookies are synced even when userUUID is null.
				SimpleCookieJar.syncCookiesFor(userUUID)
				response.body() ?: throw RestError(response)
			}
			// On 403 the header values become a TokenError, with a default message when
			// X-Error-Message is absent.
			response.code() == 403 -> {
				val xErrorValue = response.headers().get("X-Error-Value")
				val xErrorMessage = response.headers().get("X-Error-Message") ?: "Authorization token expired, need to login with password"
				Log.d(TAG, "getTokenRefresh failed 403 X-Error-Value $xErrorValue X-Error-Message $xErrorMessage")
				throw TokenError(xErrorMessage, TokenErrorValue.fromValue(xErrorValue))
			}
			else -> {
				Log.d(TAG, "getTokenRefresh failed ${response.code()} ${response.message()}")
				throw RestError(response)
			}
		}
	}

	fun getUserProfile() = CoroutineScope(Dispatchers.IO).async {
		val response = safeApiCall("getUserProfile()") { restApi.getUserProfile().execute() }
		when {
			// After a refresh the retried response reaches this check too, so a second failure
			// still ends as RestError.
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			else -> throw RestError(response)
		}
	}

	fun getTimestamp() = CoroutineScope(Dispatchers.IO).async {
		val response = safeApiCall("getTimestamp()") { restApi.getTimestamp().execute() }
		when {
			// Only the status matters here; the response body is not read.
			response.isSuccessful() -> Unit
			else -> throw RestError(response)
		}
	}

	fun logout() = CoroutineScope(Dispatchers.IO).async {
		val response: Response<Void> = restApi.logout().execute()
		when {
			response.isSuccessful() -> Unit
			else -> throw RestError(response)
		}
	}

	fun getPortalSettings() = CoroutineScope(Dispatchers.IO).async {
		val response = safeApiCall("getPortalSettings()") { restApi.getPortalSettings().execute() }
		when {
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			else -> throw RestError(response)
		}
	}

	fun reportSessions(sessions: Collection<Session>) = CoroutineScope(Dispatchers.IO).async {
		val response = safeApiCall("reportSessions()") { restApi.reportSessions(sessions).execute() }
		when {
			response.isSuccessful() -> Unit
			else -> throw RestError(response)
		}
	}

	/**
	 * Runs the call and returns a successful response. On 403 with a known user it refreshes the
	 * token and retries exactly once. Any other failure throws RestError, and each outcome is
	 * logged with functionName.
	 */
	private suspend fun <T> safeApiCall(functionName: String, call: suspend () -> Response<T>): Response<T> {
		try {
			Log.d(TAG, "safeApiCall call.invoke - $functionName")
			val response: Response<T> = call.invoke()
			when {
				response.isSuccessful() -> {
					Log.d(TAG, "safeApiCall success - $functionName")
					return response
				}
				// A 403 without a userUUID skips this branch and is thrown as RestError by the
				// else branch.
				response.code() == 403 && userUUID != null -> {
					val user = AppDatabase.getAppDatabase().getUser(userUUID)
					if (user == null) {
						Log.d(TAG, "safeApiCall 403 - user is null $userUUID - $functionName")
						throw TokenError("Authorization token expired, need to login with password", TokenErrorValue.OTHER)
					} else {
						Log.d(TAG, "safeApiCall 403 - getTokenRefresh call - $functionName")
						// await rethrows any TokenError or RestError from the refresh, so in that
						// case no retry happens.
						getTokenRefresh(user.token).await()
						Log.d(TAG, "safeApiCall 403 - call.invoke - $functionName")
						// The retry's status is not checked here; the caller's own when decides
						// what a failed retry means.
						val retryResponse: Response<T> = call.invoke()
						Log.d(TAG, "safeApiCall 403 - call return return - $functionName")
						return retryResponse
					}
				}
				else -> {
					Log.d(TAG, "safeApiCall failed ${response.code()} ${response.message()} - $functionName")
					throw RestError(response)
				}
			}
		} catch (e: Throwable) {
			Log.d(TAG, "safeApiCall failed exception ${e.message} - $functionName")
			throw e
		}
	}

	fun unsubscribePush(token: String) = CoroutineScope(Dispatchers.IO).async {
		// The service field is fixed to FCM; only the push token varies.
		val data = mapOf("token" to token, "service" to "FCM")
		val response: Response<Void> = restApi.unsubscribePush(data).execute()
		when {
			response.isSuccessful() -> Unit
			else -> throw RestError(response)
		}
	}

	/**
	 * Sends { "name", "locale", "recaptchaResponse" } and returns the answer map.
	 */
	fun restorePassword(username: String, locale: String, recaptcha: String) = CoroutineScope(Dispatchers.IO).async {
		val data = mapOf("name" to username, "locale" to locale, "recaptchaResponse" to recaptcha)
		val response: Response<Map<String, String>> = restApi.restorePassword(data).execute()
		when {
			// A successful response with no body is treated as an error rather than returning
			// null.
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			else -> throw RestError(response)
		}
	}

	/**
	 * Sends { "password", "retype", "ticket" } and returns the answer map.
	 */
	fun newPassword(password: String, retype: String, ticket: String) = CoroutineScope(Dispatchers.IO).async {
		val data = mapOf("password" to password, "retype" to retype, "ticket" to ticket)
		val response: Response<Map<String, String>> = restApi.newPassword(data).execute()
		when {
			// Same body-or-RestError rule as restorePassword; the server's answer map is returned
			// without inspection.
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			else -> throw RestError(response)
		}
	}

	/**
	 * Fetches the reCAPTCHA key map from the server.
	 */
	fun getRecaptchaKey() = CoroutineScope(Dispatchers.IO).async {
		// Unlike the safeApiCall methods, this request gets no 403 refresh; every failure becomes
		// RestError directly.
		val response: Response<Map<String, String>> = restApi.getRecaptchaKey().execute()
		when {
			response.isSuccessful() -> response.body() ?: throw RestError(response)
			else -> throw RestError(response)
		}
	}
}
