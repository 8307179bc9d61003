/*
 * Gathers the platform-facing native handlers used by MainActivity under the platform module name,
 * and serves that module's script with an Android flag filled in. The handlers are created lazily
 * on first access. Most receive the activity directly, SubscribePushHandler receives the module
 * itself, and the rest take no arguments. The bridge and activity are exposed as public weak
 * references, so code given the module can reach them without holding them strongly.
 */
package com.telvobex.android.mon.webapp.moneapi.modules

import com.telvobex.android.mon.webapp.bridge.JSCode
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.moneapi.Javascript
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIModule
import com.telvobex.android.mon.webapp.moneapi.modules.platform.GetConnectionType
import com.telvobex.android.mon.webapp.moneapi.modules.platform.GetOfflineFilesState
import com.telvobex.android.mon.webapp.moneapi.modules.platform.GetPreference
import com.telvobex.android.mon.webapp.moneapi.modules.platform.GetPushSubscriptionHandler
import com.telvobex.android.mon.webapp.moneapi.modules.platform.OnLogout
import com.telvobex.android.mon.webapp.moneapi.modules.platform.OnPlayerOpened
import com.telvobex.android.mon.webapp.moneapi.modules.platform.OpenStoreReview
import com.telvobex.android.mon.webapp.moneapi.modules.platform.OpenUrl
import com.telvobex.android.mon.webapp.moneapi.modules.platform.SaveFileHandler
import com.telvobex.android.mon.webapp.moneapi.modules.platform.SetOfflineFilesState
import com.telvobex.android.mon.webapp.moneapi.modules.platform.SetPreference
import com.telvobex.android.mon.webapp.moneapi.modules.platform.ShareSocialHandler
import com.telvobex.android.mon.webapp.moneapi.modules.platform.SubscribePushHandler
import com.telvobex.android.mon.webapp.moneapi.modules.platform.UnsubscribePushHandler
import com.telvobex.android.mon.webapp.moneapi.modules.platform.UpdateUserLocale
import com.telvobex.android.mon.webapp.ui.activities.MainActivity

import java.lang.ref.WeakReference

/**
 * Implementation of the MONE API platform variation.
 *
 * Handlefunctions to [MainActivity]:
 * - [SaveFileHandler]
 * - [UnsubscribePushHandler]
 * - [UpdateUserLocale]
 * - [OpenUrl]
 * - [SetOfflineFilesState]
 * - [OnLogout]
 * - [OnPlayerOpened]
 * - [ShareSocialHandler]
 * - [OpenStoreReview]
 *
 * Handlefunctions to [PlatformModule]:
 * - [SubscribePushHandler]
 *
 * Handlefunctions without arguments:
 * - [GetPushSubscriptionHandler]
 * - [GetOfflineFilesState]
 * - [GetConnectionType]
 * - [SetPreference]
 * - [GetPreference]
 *
 * @param activity Is the weakreferenced activity for handlefunction to use.
 * @param bridge WebViewJavascriptBridge is the bridge to call js functions with.
 */
class PlatformModule(activity: MainActivity, bridge: WebViewJavascriptBridge) : MONEAPIModule {
    /**
     * The JavaScript side addresses every handler in this module by this module name.
     */
    override val name = Javascript.Module.platform
    /**
     * get() returns null once the bridge is collected, so every reader must handle that case.
     */
    val weakBridge: WeakReference<WebViewJavascriptBridge> = WeakReference(bridge)
    val weakActivity: WeakReference<MainActivity> = WeakReference(activity)

    /**
     * String.replace swaps every occurrence of the literal token, e.g. a script line "x =
     * is_android_placeholder" is served as "x = true".
     */
    override fun getJavascript() =
        JSCode.load(Javascript.File.platform).replace("is_android_placeholder", "true")

    override val handlers: Collection<MONEAPIHandler> by lazy {
        // setOf builds an insertion-ordered set, so iteration follows this listing; the
        // constructor's activity is captured when the set is created on first access.
        setOf(
            SaveFileHandler(activity),
            SubscribePushHandler(this),
            GetPushSubscriptionHandler(),
            UnsubscribePushHandler(activity),
            UpdateUserLocale(activity),
            OpenUrl(activity),
            SetOfflineFilesState(activity),
            GetOfflineFilesState(),
            OnLogout(activity),
            OnPlayerOpened(activity),
            ShareSocialHandler(activity),
            GetConnectionType(),
            SetPreference(),
            GetPreference(),
            OpenStoreReview(activity)
        )
    }
}
