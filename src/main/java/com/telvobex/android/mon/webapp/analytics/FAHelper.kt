/*
 * Turns app state into analytics user properties and events through static helpers on a companion
 * object. Every method first checks BaseApplication.isUnitTestMode() and does nothing when it
 * returns true. Otherwise it reduces its input to a short string, writes a debug log line under
 * the caller's logTag, and passes the value to BaseApplication.instance.firebaseAnalytics.
 * Property values come from MessagingApi, ServerApi, the ConnectionStatus argument or the built
 * flavor, and no state is kept between calls.
 */
package com.telvobex.android.mon.webapp.analytics

import android.os.Bundle
import android.util.Log
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.rest.ServerApi

class FAHelper {

    companion object {

        /**
         * Maps a flavor to "adhoc", "release" or "unknown" by exact, case-sensitive list
         * membership. For example, "cl150" gives "release", while "cl150Release" or "" gives
         * "unknown". Unlike the other helpers it has no unit-test guard, so tests can call it
         * directly.
         */
        fun getBuildTypeByFlavor(flavorActual: String): String {
            val list_of_adhoc = listOf(
                "cl150Test", "tlTest",
                "cl150Adhoc", "tlAdhoc"
            )

            val list_of_release = listOf(
                "cl150",
                "tl"
            )

            // The two lists share no entries, so checking the adhoc list first does not change any
            // result.
            return if (flavorActual in list_of_adhoc) {
                "adhoc"
            } else if (flavorActual in list_of_release) {
                "release"
            } else {
                "unknown"
            }
        }

        fun logUserPropertyNotificationsStatus(logTag: String) {
            // The guard keeps unit tests away from BaseApplication.instance and the analytics
            // SDK.
            if (BaseApplication.isUnitTestMode() == false) {
                val status: String
                // The notifications_status property depends only on whether MessagingApi reports
                // the daily refresher as enabled.
                if (MessagingApi.isDailyRefresherEnabled()) {
                    status =
                        "subscribed"
                } else {
                    status =
                        "unsubscribed"
                }
                Log.d(
                    logTag,
                    "FA - user property notifications_status set to "
                        + status
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "notifications_status",
                    status
                )
            }
        }

        fun logUserPropertyConnectionStatus(
            logTag: String,
            status: ConnectionStatus
        ) {
            if (BaseApplication.isUnitTestMode() == false) {
                val state: String
                // Only ConnectionStatus.OK maps to "online", and every other status value maps to
                // "offline".
                if (status == ConnectionStatus.OK) {
                    state =
                        "online"
                } else {
                    state = "offline"
                }
                Log.d(
                    logTag,
                    "FA - user property connection_status set to "
                        + state
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "connection_status",
                    state
                )
            }
        }

        fun logUserPropertyEnvironmentType(logTag: String, node: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                val type: String
                // ServerApi.isTestNode decides between only two values, "test" or "live".
                if (ServerApi.isTestNode(node)) {
                    type = "test"
                } else {
                    type = "live"
                }
                Log.d(
                    logTag,
                    "FA - user property environment_type set to "
                        + type
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "environment_type",
                    type
                )
            }
        }

        fun logUserPropertyEnvironmentProfile(logTag: String, node: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                // The profile name is whatever ServerApi returns for this node, and it is sent
                // unchanged.
                val name = ServerApi.getProfile(node)
                Log.d(
                    logTag,
                    "FA - user property environment_profile set to ${name}"
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "environment_profile",
                    name
                )
            }
        }

        fun logUserPropertyEnvironmentHostname(logTag: String, node: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                // The hostname is resolved from the node by ServerApi instead of sending the node
                // string itself.
                val hostname = ServerApi.getHostname(node)
                Log.d(
                    logTag,
                    "FA - user property environment_hostname set to ${hostname}"
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "environment_hostname",
                    hostname
                )
            }
        }

        fun logUserPropertyEnvironmentNode(logTag: String, node: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                // environment_node receives ServerApi's short form of the node, not the argument
                // as passed.
                val short_name = ServerApi.getNode(node)
                Log.d(
                    logTag,
                    "FA - user property environment_node set to ${short_name}"
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "environment_node", short_name
                )
            }
        }

        fun logUserPropertyBuildType(logTag: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                // The built flavor picks the build type, e.g. "tlAdhoc" gives "adhoc".
                val buildType =
                    getBuildTypeByFlavor(BuildConfig.FLAVOR)
                Log.d(
                    logTag,
                    "FA - user property webapp_build_type set to "
                        + buildType
                )
                BaseApplication.instance.firebaseAnalytics.setUserProperty(
                    "webapp_build_type",
                    buildType
                )
            }
        }

        fun logEvent(logTag: String, name: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                // A null bundle sends the event with no parameters. The log line is written after
                // the event is handed off.
                BaseApplication.instance.firebaseAnalytics.logEvent(name, null)
                Log.d(logTag, "FA - log event "
                    + name
                )
            }
        }

        /**
         * Sends event name with a single error_message parameter, cut to at most 100 characters.
         */
        fun logEventError(logTag: String, name: String, errorMessage: String) {
            if (BaseApplication.isUnitTestMode() == false) {
                val bundle = Bundle()
                val max_text_length = 100
                var _msg = errorMessage
                // For a 250-character message, substring(0, 100) keeps the first 100 characters. A
                // message of exactly 100 characters is sent whole.
                if (errorMessage.length > max_text_length) {
                    _msg = errorMessage.substring(0, max_text_length)
                }

                bundle.putString(
                    "error_message",
                    _msg
                )

                BaseApplication.instance.firebaseAnalytics.logEvent(name, bundle)
                Log.d(logTag, "FA - log event "
                    + name
                    + " params "
                    + bundle.toString()
                )
            }
        }
    }
}
