/*
 * Models one server node as a Parcelable data class and builds these nodes from the server's
 * grouped node-list response. The secondary constructor must read fields in exactly the order
 * writeToParcel writes them, with the type passed as its enum name. onGetNodesResult assigns each
 * node a special type, and getNodeByBaseUrl finds a node again from a URL whose host and node id
 * match it.
 */
package com.telvobex.android.mon.webapp.login

import android.os.Parcel
import android.os.Parcelable
import com.telvobex.android.mon.webapp.rest.ServerApi
import com.telvobex.android.mon.webapp.rest.entity.ULNodeListResponse

data class ULNode(
    val id: String,
    val title: String, // OfficialName
    val type: SpecialType = SpecialType.none,
    val portalURL: String = "www.google.com",
    val serviceUrl : String
): Parcelable {
    enum class SpecialType {
        none, sso, inactive, redirect
    }

    /**
     * Reads follow the write order; a null string fails the !! check and an unknown type name
     * makes valueOf throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        SpecialType.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(type.name)
        parcel.writeString(portalURL)
        parcel.writeString(serviceUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * API base URL of this node: the service URL followed by the node id and a trailing slash.
     */
    val baseUrl: String get() {
            // For serviceUrl "S" and id "n1" this gives "S/n1/"; if serviceUrl already ends in a
            // slash, the result contains a double slash.
            return "$serviceUrl/$id/"
    }
    companion object CREATOR : Parcelable.Creator<ULNode> {
        override fun createFromParcel(parcel: Parcel): ULNode {
            return ULNode(parcel)
        }

        override fun newArray(size: Int): Array<ULNode?> {
            return arrayOfNulls(size)
        }

        /**
         * Flattens the server groups into nodes and derives each node's special type.
         */
        fun onGetNodesResult(nodeListResponse: List<ULNodeListResponse>): List<ULNode> {
            val list = arrayListOf<ULNode>()
            nodeListResponse.forEach {
                    group ->
                (group.nodes.forEach { ulNodeResponse -> // returns Unit !
                    val id = ulNodeResponse.name
                    val title = ulNodeResponse.officialName
                    // A missing logout page becomes an empty string, so nodes built here never get
                    // the class's default portalURL.
                    val portalURL = ulNodeResponse.logoutPageUrl ?: ""
                    val redirectUrl = ulNodeResponse.redirectUrl ?: ""

                    val statusRaw = ulNodeResponse.status
                    // A logout URL takes precedence over a redirect URL, which takes precedence
                    // over status: a node with both URLs set is sso, and status "INACTIVE" with
                    // neither URL becomes inactive because the status is lowercased first.
                    val status = when {
                        portalURL.isNotBlank() -> SpecialType.sso
                        redirectUrl.isNotBlank() -> SpecialType.redirect
                        else -> {
                            when (statusRaw.lowercase()) {
                                "inactive" -> SpecialType.inactive
                                else -> SpecialType.none // for any other
                            }
                        }
                    }
                    // Each node takes its group's server as serviceUrl; the list keeps group
                    // order, then node order within each group.
                    list.add(ULNode(id, title, status, portalURL, group.server))
                })
            }

            return list
        }

        /**
         * Returns the node whose service host and id match those of baseUrl, or null.
         */
        fun getNodeByBaseUrl(nodeList: List<ULNode>, baseUrl: String): ULNode? {
            // The first node in list order whose serviceUrl host and id both match wins; an empty
            // list or no match returns null.
            val baseUrlHostname = ServerApi.getHostname(baseUrl)
            val baseUrlNodeID = ServerApi.getNode(baseUrl)

            nodeList.forEach {
                val hostname = ServerApi.getHostname(it.serviceUrl)
                val nodeID = it.id
                if (hostname == baseUrlHostname && nodeID == baseUrlNodeID) {
                    return it
                }
            }
            return null
        }
    }

}
