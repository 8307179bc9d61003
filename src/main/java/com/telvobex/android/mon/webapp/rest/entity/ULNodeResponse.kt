/*
 * Describes one node from a Gson-parsed reply: its names, status and optional logout and redirect
 * addresses.
 */
package com.telvobex.android.mon.webapp.rest.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ULNodeResponse(
    @SerializedName("officialName")
    @Expose
    val officialName: String,

    @SerializedName("logoutPageUrl")
    @Expose
    val logoutPageUrl: String?,

    @SerializedName("redirectUrl")
    @Expose
    val redirectUrl: String?,

    @SerializedName("status")
    @Expose
    val status: String,

    @SerializedName("name")
    @Expose
    val name: String
)
