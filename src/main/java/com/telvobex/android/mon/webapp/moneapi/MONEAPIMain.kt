/*
 * Bridge for the main screen, with platform, lifecycle and hands-free player modules, and the same
 * autosubscribe handling as the registration screen.
 */
package com.telvobex.android.mon.webapp.moneapi

import android.webkit.WebView
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.moneapi.modules.HandsFreePlayerModule
import com.telvobex.android.mon.webapp.moneapi.modules.LifecycleModule
import com.telvobex.android.mon.webapp.moneapi.modules.PlatformModule
import com.telvobex.android.mon.webapp.ui.activities.MainActivity

internal class MONEAPIMain(private val activity: MainActivity, webView: WebView) :
    MONEAPIAbstract(webView) {

    init {
        setup()
    }

    override fun createModules(): Collection<MONEAPIModule> {
        return setOf(
            PlatformModule(activity, bridge),
            LifecycleModule(bridge),
            HandsFreePlayerModule(activity, bridge)
        )
    }

    /**
     * Lets the activity know the page has every module's script, after the application mode is
     * set.
     */
    override fun onInitialized() = activity.onMoneApiInitialized()

    override fun registerGlobalHandlers() {
        super.registerGlobalHandlers()

        // The flag is cleared only once the page answers the refresher call, so it stays set if no
        // reply comes.
        bridge.registerHandler(Native.Handler.Global.autosubscribeRefresherReady) { _, _ ->
            if (MessagingApi.askTurnOnNotificationsOnStart()) {
                bridge.callHandler(Javascript.Handler.Global.autosubscribeRefresher, null) {
                    MessagingApi.askTurnOnNotificationsOnStartSet(false)
                }
            }
        }
    }
}
