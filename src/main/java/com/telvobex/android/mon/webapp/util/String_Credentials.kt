/*
 * Treats a "!.!" prefix and a "!#!" suffix as markers on a username; ulUsernameClean strips either
 * or both, so "!.!ann!#!" becomes "ann".
 */
package com.telvobex.android.mon.webapp.util

fun String.isULUsernameTestCELA(): Boolean {
    return this.startsWith("!.!")
}

fun String.isULUsernameTestSound(): Boolean {
    return this.endsWith("!#!")
}

val String.ulUsernameClean: String
    get() {
        var username = this
        if (username.startsWith("!.!"))
            username = username.removePrefix("!.!")
        if (username.endsWith("!#!"))
            username = username.removeSuffix("!#!")
        return username
    }
