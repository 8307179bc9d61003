/*
 * Holds one node's names, status and logout page URL as mapped by Gson; only logoutPageUrl has a
 * constructor default, an empty string.
 */
package com.telvobex.android.mon.webapp.login

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ULNodeResponse (
    @Expose @SerializedName("officialName"  )  val officialName: String,
    @Expose @SerializedName("logoutPageUrl" )  val logoutPageUrl: String = "",
    @Expose @SerializedName("status"        )  val status: String,
    @Expose @SerializedName("name"          )  val name: String
)
