package com.telvobex.android.mon.webapp.util

import android.content.Context

object ViewUtils {
    /**
     * A device counts as a tablet from a smallest width of 600 dp; a null context is no tablet.
     */
    fun isTablet(context: Context?): Boolean {
        return (context?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600
    }
}
