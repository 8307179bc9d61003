/*
 * Sets up the native side of the page's API over a JavaScript bridge. A subclass calls setup()
 * from its init, which registers the initialize handler. When the page calls that handler, a pool
 * thread swaps in fresh modules and registers each module's handlers on the bridge. It then sends
 * the page every module's script, sets the application mode and runs onInitialized, and only then
 * answers the page. Each later handler call also runs on the pool.
 */
package com.telvobex.android.mon.webapp.moneapi

import android.webkit.WebView
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.bridge.WebViewJavascriptBridge
import com.telvobex.android.mon.webapp.connection.ConnectionStatus
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.lifecycle.MoneLifecycleService
import java.util.concurrent.Executors

internal abstract class MONEAPIAbstract(private val webView: WebView) {

    protected val bridge = WebViewJavascriptBridge(webView)
    private val executor = Executors.newCachedThreadPool()

    protected fun setup() {
        registerGlobalHandlers()
    }

    /**
     * Subclasses that add handlers must call super, or the page's initialize is never answered.
     */
    open fun registerGlobalHandlers() {
        bridge.registerHandler(Native.Handler.Global.initialize) { _, callback ->
            executor.execute {
                setupModules()
                callback(null)
            }
        }
    }

    /**
     * The modules of the last initialize. Kept here because their handlers hold them only weakly.
     */
    private var modules: Collection<MONEAPIModule> = emptyList()

    private fun setupModules() {
        // The modules this initialize replaces leave the bus, so each event reaches the page once.
        val eventBus = BaseApplication.instance.eventBus
        modules.filter { eventBus.isRegistered(it) }.forEach { eventBus.unregister(it) }
        modules = createModules()
        modules.forEach { setupModule(it) }
        setupIsFinished(modules)
    }

    private fun setupModule(module: MONEAPIModule) {
        module.handlers.forEach {
            bridge.registerHandler(it.name) { data, callback ->
                executor.execute { it.handler(data, callback) }
            }
        }
    }

    private fun setupIsFinished(modules: Collection<MONEAPIModule>) {
        // If two modules share a name, only the last module's script is kept.
        val dict = HashMap<String, String?>(modules.size)
        modules.forEach {
            dict[it.name] = it.getJavascript()
        }
        bridge.callHandler(Javascript.Handler.Global.initializationComplete, dict)
        // Online only for status OK; any other status, including null, counts as offline.
        val authState = SessionKeeper.connectionStatus.value == ConnectionStatus.OK
        MoneLifecycleService.changeApplicationMode(
            online = authState
        )
        onInitialized()
    }

    /**
     * Runs once the page has its modules' scripts, so it can receive their events.
     */
    protected open fun onInitialized() {}

    protected abstract fun createModules(): Collection<MONEAPIModule>
}
