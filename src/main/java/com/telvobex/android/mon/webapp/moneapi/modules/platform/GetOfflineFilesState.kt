/*
 * Reports the moneDownloaded flag from Settings to the web layer and ignores any input. The flag
 * is read on each call and passed to the callback as a data result.
 */
package com.telvobex.android.mon.webapp.moneapi.modules.platform

import android.util.Log

import com.telvobex.android.mon.webapp.Settings
import com.telvobex.android.mon.webapp.moneapi.MONEAPIHandler
import com.telvobex.android.mon.webapp.moneapi.MONEAPIResult
import com.telvobex.android.mon.webapp.moneapi.Native

class GetOfflineFilesState : MONEAPIHandler {
  override val name: String
    get() = Native.Handler.Platform.getOfflineFilesState

  override val handler: (Any?, ((Map<String, Any?>?) -> Unit)?) -> Unit get() {
    return handler@{ _, callback ->
      val state = Settings.getInstance().moneDownloaded
      Log.d(TAG, "isMoneDownloaded set to: $state")

      // The callback is optional, and with a null callback the flag is only read and logged.
      callback?.invoke(MONEAPIResult.forData(state!!).toDictionary())
    }
  }

  companion object {
    private const val TAG = "GetOfflineFilesState"
  }
}
