package com.telvobex.android.mon.webapp.moneapi.modules.hands_free_player

import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.modules.HandsFreePlayerModule

import java.lang.ref.WeakReference

/**
 * ### Abstract HandsFreePlayer handler class
 *  * has name member
 *  * holds a weak reference to the module
 *  * creates handler routine by lambda function that passes data to processHandler
 */
abstract class HandsFreePlayerHandler(module: HandsFreePlayerModule) : MONEAPIHandler {

  /**
   * Empty by default; each concrete handler overrides it with its own name.
   */
  override val name = ""

  /**
   * Weak, so handlers never keep the module alive; get() may return null.
   */
  protected val weakModule = WeakReference(module)

  /**
   * processHandler runs first; success is then always reported, unless it throws or no callback is
   * given.
   */
  override val handler: (Any?, ((Map<String, Any?>) -> Unit)?) -> Unit
    get() = { data, callback ->
      processHandler(data)
      callback?.invoke(MONEAPIResult.forSuccess().toDictionary())
    }

  abstract fun processHandler(data: Any?)
}
