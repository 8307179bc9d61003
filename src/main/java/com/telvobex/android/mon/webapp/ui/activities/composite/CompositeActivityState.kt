package com.telvobex.android.mon.webapp.ui.activities.composite

/**
 * CREATE is applied once the content view is set; the loading pair brackets each request.
 */
enum class CompositeActivityState {
    CREATE, LOADING_START, LOADING_FINISH
}
