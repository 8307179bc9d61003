package com.telvobex.android.mon.webapp.rest.entity

import com.google.gson.annotations.Expose

/**
 * The user's profile from "game/rest/ng/profile". Gson fills only the exposed fields.
 */
data class UserProfile(
    @Expose
    val uuid: String,

    @Expose
    val login: String?,

    @Expose
    val fullName: String?
)
