/*
 * Classifies URL strings for the web app with substring, prefix and suffix tests, and reads query
 * parameters and path segments through android.net.Uri. Most functions are standalone predicates;
 * processUrl rewrites blob URLs to https, and the authLink, jwt and node getters parse the string
 * again on every access. Some tests ignore case and others do not, as each call's flag shows.
 */
package com.telvobex.android.mon.webapp.util

import android.net.Uri

fun String.isTLLogin(): Boolean {
    return this.contains("telvobex.com/login")
}

fun String.isCWPlayerUrl(): Boolean {
    return !this.contains("www.google-analytics.com", true) &&
            (this.contains("UnitPlayer", true)
                    || this.contains("PracticePlayer", true)
                    || this.contains("ListPlayer", true)
                    || this.contains("RefreshPlayer", true))
}

fun String.isLogoutUrl(): Boolean {
    // Because && binds tighter than ||, the ticket exclusions apply only to the /#/login case; a
    // logout or blank path matches regardless of them.
    return this.contains("/game/ng/logout", true)
            || this.contains("/game/ng/#/blank", true)
            || this.contains("/game/ng/#/login", true) &&
            !this.contains("ticket&rbdg", true) &&
            !this.contains("ticket=", true)
}

fun String.isLoadingNodeFinished(): Boolean {
    val baseNodes = arrayOf(
        "dashboard",
        "browse",
        "myclasses",
        "options",
        "resources",
        "chooselanguage",
        "agreements",
        "learned",
        "finalizeaccount"
    )
    // indexOfFirst returns -1 when no base node follows /game/ng/#/, so any single match makes
    // this true; the comparison ignores case.
    return -1 != baseNodes.indexOfFirst { this.contains("/game/ng/#/$it", true) }
}

fun String.isExternalUrlFor(node: String): Boolean {
    return !this.contains(node) && !this.contains("hotjar.com")
}

fun String.isHelpUrl(): Boolean {
    return this.contains("/ng/help/")
}

fun String.isReportUrl(): Boolean {
    return this.contains("pdf", true) && this.contains("reports/", true)
}

fun String.isPDFUrl(): Boolean {
    return this.endsWith(".pdf", true)
}

fun String.isBlobUrl(): Boolean {
    return this.startsWith("blob")
}

fun String.Companion.processUrl(url: String): String {
    // Processing url - blob workaround
    return when {
        url.isBlobUrl() -> {
            url.split("//")[1].let { "https://$it" }
        }
        else -> {
            url
        }
    }
}

fun String.isUri(): Boolean {
    return Uri.parse(this) != null
}

fun String.isAppLink(): Boolean {
    val uri = Uri.parse(this)
    return if (uri == null) false else (uri.scheme == "tl" || uri.scheme == "cl150")
            && uri.host == "application"
}

val String.hasAuthLink: Boolean
    get() {
        if (!this.isAppLink()) return false
        val uri = Uri.parse(this)
        return if (uri == null) false else uri.queryParameterNames.contains("authLink")
    }

val String.authLink: Uri?
    get() {
        if (!this.isAppLink()) return null
        val uri = Uri.parse(this)
        val authLink = if (uri == null) null else uri.getQueryParameter("authLink")
        return if (authLink == null) null else Uri.parse(authLink)
    }

val String.hasJWT: Boolean
    get() {
        val uri = Uri.parse(this)
        return if (uri == null) false else uri.queryParameterNames.contains("jwt")
    }

val String.jwt: String?
    get() {
        val uri = Uri.parse(this)
        return if (uri == null) null else uri.getQueryParameter("jwt")
    }

val String.node: String?
    get() {
        val uri = Uri.parse(this)
        return when {
            uri == null -> null
            uri.pathSegments.isEmpty() -> null
            else -> uri.pathSegments.get(0)
        }
    }
