package com.telvobex.android.mon.webapp.util

import android.net.Uri

val Uri.baseUrl: String
    get() {
        return if (this.port == -1)
            "${this.scheme}://${this.host}/${this.pathSegments[0]}/"
        else
            "${this.scheme}://${this.host}:${this.port}/${this.pathSegments[0]}/"
    }

val Uri.jwt: String?
    get() {
        return this.getQueryParameter("jwt")
    }
