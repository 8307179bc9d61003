package com.telvobex.android.mon.webapp

import android.content.Context
import android.util.Log

class AppConfig {
    companion object {
        /**
         * The "{version}" placeholder in the user_agent resource is replaced with
         * BuildConfig.VERSION_NAME. " PWA" is appended next, then a space and tablet_user_agent, so
         * with both flags set the result reads "<base> PWA <tablet>".
         */
        fun getUserAgent(
            context: Context = BaseApplication.context,
            usingPWA: Boolean = true,
            isTablet: Boolean = false,
        ): String {
            val base = context.getString(R.string.user_agent).replace(
                    "{version}",
                    BuildConfig.VERSION_NAME
            )
            val pwa = if (usingPWA) {
                "$base PWA"
            } else base
            return if (isTablet) {
                "$pwa ${context.getString(R.string.tablet_user_agent)}"
            } else pwa
        }

        fun getDeviceId(): String {
            val id = if (BaseApplication.isUnitTestMode()) {
                "some_unit_test_device_id"
            } else {
                android.provider.Settings.Secure.getString(
                        BaseApplication.context.contentResolver,
                        android.provider.Settings.Secure.ANDROID_ID
                )
            }
            Log.d("AppConfig", "Device ID: $id")
            return id
        }

        fun isTest(): Boolean {
            return false
        }

        /**
         * Always the negation of isCL150(), so exactly one of the two is true.
         */
        fun isTL(): Boolean {
            return !isCL150()
        }

        fun isCL150(): Boolean {
            return false
        }
    }
}
