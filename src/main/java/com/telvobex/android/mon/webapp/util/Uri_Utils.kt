package com.telvobex.android.mon.webapp.util

import android.net.Uri

fun Uri.getBaseUrl(): String {
    return if (this.port == -1)
        "${this.scheme}://${this.host}/${this.pathSegments[0]}/"
    else
        "${this.scheme}://${this.host}:${this.port}/${this.pathSegments[0]}/"
}

fun Uri.getJwt(): String? {
    return this.getQueryParameter("jwt")
}
