package com.telvobex.android.mon.webapp.moneapi.modules

import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIModule
import com.telvobex.android.mon.webapp.moneapi.modules.platform.LACRegisterHandler
import com.telvobex.android.mon.webapp.ui.activities.LACRegisterActivity

import java.lang.ref.WeakReference

/**
 * Implementation of the MONE API platform variation.
 *
 * Handlefunctions to [LACRegisterActivity]:
 * - [LACRegisterHandler]
 *
 * @param activity Is the weakreferenced activity for handlefunction to use.
 * @param bridge WebViewJavascriptBridge is the bridge to call js functions with.
 */
class RegisterModule(activity: LACRegisterActivity, bridge: WebViewJavascriptBridge) : MONEAPIModule {
    /**
     * Same name string as PlatformModule, though the script and handlers differ.
     */
    override val name = Javascript.Module.platform
    val weakBridge: WeakReference<WebViewJavascriptBridge> = WeakReference(bridge)
    val weakActivity: WeakReference<LACRegisterActivity> = WeakReference(activity)

    /**
     * Unlike PlatformModule, no placeholder substitution is applied to this script.
     */
    override fun getJavascript() =
        JSCode.load(Javascript.File.register)

    override val handlers: Collection<MONEAPIHandler> by lazy {
        // The single handler receives the activity directly, not weakActivity.
        setOf(
            LACRegisterHandler(activity)
        )
    }
}
