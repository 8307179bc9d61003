package com.telvobex.android.mon.webapp.util

import android.app.Activity
import com.yariksoffice.lingver.Lingver

/**
 * The web app names locales as "en_US" or "de": the language, then an optional country.
 */
fun setLocaleWithTLLocaleCode(lingver: Lingver, activity: Activity, tlLocaleCode: String) {
    val parts = tlLocaleCode.split('_', '-')
    lingver.setLocale(activity, parts[0], parts.getOrElse(1) { "" })
}
