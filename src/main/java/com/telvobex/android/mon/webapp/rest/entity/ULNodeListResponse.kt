/*
 * Holds a Gson-parsed reply listing nodes together with the server string that came with them.
 */
package com.telvobex.android.mon.webapp.rest.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ULNodeListResponse(
    @SerializedName("nodes")
    @Expose
    val nodes: List<ULNodeResponse>,

    @SerializedName("server")
    @Expose
    val server: String
)
