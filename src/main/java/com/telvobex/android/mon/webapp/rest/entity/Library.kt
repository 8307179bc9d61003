/*
 * Library is one library's name, node, contact details, address and coordinates, read from JSON
 * through @SerializedName keys and passed between Android components as a Parcelable. Every field
 * carries @Expose because ServerApi's Gson drops fields without it. The parcel constructor reads
 * values in exactly the order writeToParcel writes them, and fullAddress builds one display line
 * from the address fields.
 */
package com.telvobex.android.mon.webapp.rest.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Library(

    @Expose
    @SerializedName("name")
    val name: String,

    @Expose
    @SerializedName("node_name")
    val nodeName: String,

    @Expose
    @SerializedName("reporting_group_code")
    val reportingGroupCode: String?,

    @Expose
    @SerializedName("phone_number")
    val phoneNumber: String?,

    @Expose
    @SerializedName("street_address_1")
    val streetAddress1: String,

    @Expose
    @SerializedName("street_address_2")
    val streetAddress2: String?,

    @Expose
    @SerializedName("city")
    val city: String,

    @Expose
    @SerializedName("state")
    val state: String,

    @Expose
    @SerializedName("zipcode")
    val zipcode: String,

    @Expose
    @SerializedName("country")
    val country: String,

    @Expose
    @SerializedName("longitude")
    val longitude: Double?,

    @Expose
    @SerializedName("latitude")
    val latitude: Double?
) : Parcelable {
    /**
     * Reading order must match writeToParcel. A null in any non-nullable string slot makes !!
     * throw a NullPointerException. Coordinates use readValue, so a written null comes back as
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(nodeName)
        parcel.writeString(reportingGroupCode)
        parcel.writeString(phoneNumber)
        parcel.writeString(streetAddress1)
        parcel.writeString(streetAddress2)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(zipcode)
        parcel.writeString(country)
        // writeValue is used instead of writeDouble so that a null coordinate survives the round
        // trip.
        parcel.writeValue(longitude)
        parcel.writeValue(latitude)
    }

    /**
     * Blank parts are dropped, streetAddress2 comes before streetAddress1, and country is left
     * out. The trimmed zipcode is appended after a space: ("Suite 5", "1 Main St", "Springfield",
     * "IL", " 62701 ") gives "Suite 5, 1 Main St, Springfield, IL 62701", and a blank zipcode adds
     * nothing.
     */
    val fullAddress: String get() {
        return listOf(streetAddress2, streetAddress1, city, state)
            .filterNot { it.isNullOrBlank() }
            .joinToString(", ")
            .plus(if (zipcode.trim().isNullOrBlank()) "" else " ")
            .plus(zipcode.trim())
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android's Parcel unmarshalling finds it as the class's
     * static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Library> {
        override fun createFromParcel(parcel: Parcel): Library {
            return Library(parcel)
        }

        override fun newArray(size: Int): Array<Library?> {
            return arrayOfNulls(size)
        }
    }
}
