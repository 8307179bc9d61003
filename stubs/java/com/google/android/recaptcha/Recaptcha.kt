/*
 * Stand-in for Google's reCAPTCHA Enterprise SDK for Android (com.google.android.recaptcha), an
 * anti-abuse service of Google's servers that no registry here serves. getClient gives a client for
 * the site key; execute gives a one-time token naming the key and the action, made here without
 * any network. The backend stand-in accepts any non-empty token.
 */
package com.google.android.recaptcha

import android.app.Application
import java.util.UUID

object Recaptcha {
    suspend fun getClient(application: Application, siteKey: String): Result<RecaptchaClient> =
        if (siteKey.isBlank()) Result.failure(IllegalArgumentException("No site key"))
        else Result.success(RecaptchaClient(siteKey))
}

class RecaptchaClient internal constructor(private val siteKey: String) {
    suspend fun execute(action: RecaptchaAction): Result<String> =
        Result.success("$siteKey.${action.action}.${UUID.randomUUID()}")
}

class RecaptchaAction private constructor(val action: String) {
    companion object {
        fun custom(customAction: String) = RecaptchaAction(customAction)
    }
}
