/*
 * Gson-mapped response pairing the list of node entries with the server string from JSON.
 */
package com.telvobex.android.mon.webapp.login

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ULNodeListResponse (
    @Expose @SerializedName("nodes"     )  val nodes: List<ULNodeResponse>,
    @Expose @SerializedName("server"    )  val server: String
)
