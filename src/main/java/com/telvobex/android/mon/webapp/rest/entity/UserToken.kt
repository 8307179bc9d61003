/*
 * Carries a user's UUID and JWT, parsed by Gson and passed between Android components as a
 * Parcelable.
 */
package com.telvobex.android.mon.webapp.rest.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserToken(
    @SerializedName("userUUID")
    @Expose
    val userUUID: String,

    @SerializedName("jwtToken")
    @Expose
    val jwtToken: String
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes; a null string from the parcel throws through
     * !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userUUID)
        parcel.writeString(jwtToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild single instances and arrays from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserToken> {
        override fun createFromParcel(parcel: Parcel): UserToken {
            return UserToken(parcel)
        }

        override fun newArray(size: Int): Array<UserToken?> {
            return arrayOfNulls(size)
        }
    }
}
