/*
 * Bridge for the registration screen, offering only the register module.
 */
package com.telvobex.android.mon.webapp.moneapi

import android.webkit.WebView
import com.telvobex.android.mon.webapp.messaging.MessagingApi
import com.telvobex.android.mon.webapp.moneapi.modules.RegisterModule
import com.telvobex.android.mon.webapp.ui.activities.LACRegisterActivity

internal class MONEAPILACRegister(private val activity: LACRegisterActivity, webView: WebView) :
    MONEAPIAbstract(webView) {

    init {
        setup()
    }

    override fun createModules(): Collection<MONEAPIModule> {
        return setOf(RegisterModule(activity, bridge))
    }

    override fun registerGlobalHandlers() {
        super.registerGlobalHandlers()

        // When the page reports ready and notifications should be asked for on start, the page's
        // refresher is called. The flag is cleared only in the page's reply, so without a reply
        // the page is asked again next time.
        bridge.registerHandler(Native.Handler.Global.autosubscribeRefresherReady) { _, _ ->
            if (MessagingApi.askTurnOnNotificationsOnStart()) {
                bridge.callHandler(Javascript.Handler.Global.autosubscribeRefresher, null) {
                    MessagingApi.askTurnOnNotificationsOnStartSet(false)
                }
            }

        }
    }
}
