/*
 * Answers the web layer's connection-type query by reading the capabilities of the active network
 * and mapping them to one of three strings: WIFI, CELLULAR or NONE. The handler ignores its input
 * data. On each call it resolves the type synchronously, logs it and passes it to the callback
 * wrapped in a data result. No state is kept between calls, so every invocation queries the system
 * services again.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log

import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native

class GetConnectionType : MONEAPIHandler {
    override val name: String
        get() = Native.Handler.Platform.getConnectionType

    /**
     * These are the only three values the handler reports, so renaming one changes what callers
     * receive.
     */
    object ConnectionType {
        const val wifi: String = "WIFI"
        const val cellular: String = "CELLULAR"
        const val none: String = "NONE"
    }

    @Suppress("LibraryEntitlement")
    override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
        return handler@{ _, callback ->

            val context = BaseApplication.context.applicationContext
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeLink = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeLink)

            // no capabilities means no active connection
            val connectionType: String = if (networkCapabilities != null) {
                // Branches are tried in order. A network that reports both WiFi and VPN transports
                // returns WIFI from the first branch and never reaches the VPN check. A network
                // with none of the four transports checked here, for example Bluetooth only,
                // yields NONE.
                when {
                    // WiFi and Ethernet are both reported as WiFi
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        ConnectionType.wifi
                    }

                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        ConnectionType.cellular
                    }

                    // for a VPN connection decide by whether WiFi is enabled
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                        val wifiManager =
                            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        // For a VPN, the WiFi radio state stands in for the underlying link. With
                        // WiFi switched off it reports CELLULAR. With WiFi switched on it reports
                        // WIFI, because isWifiEnabled looks only at the radio and not at whether
                        // WiFi is connected.
                        if (!wifiManager.isWifiEnabled) {
                            ConnectionType.cellular
                        } else {
                            ConnectionType.wifi
                        }
                    }

                    else -> {
                        ConnectionType.none
                    }
                }
            } else {
                ConnectionType.none
            }

            Log.d(TAG, "connection type is: $connectionType")
            callback?.invoke(
                MONEAPIResult.forData(connectionType).toDictionary()
            )
        }
    }

    companion object {
        private const val TAG = "GetConnectionType"
    }
}
