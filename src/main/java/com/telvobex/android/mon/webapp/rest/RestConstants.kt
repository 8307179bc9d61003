/*
 * Holds the shared string constants of the REST layer: Retrofit base URLs, the profile labels that
 * ServerApi.getProfile returns, host fragments that ServerApi matches by substring to classify a
 * node URL, URI schemes, query parameter names and the fallback for URLs that cannot be parsed.
 */
package com.telvobex.android.mon.webapp.rest

object RestConstants {
    const val TL = "https://api.service.example"
    const val LE_LIVE = "https://le.service.example"
    /**
     * Ends in a slash because Retrofit rejects a base URL that has a path but no trailing slash.
     */
    const val TL_TEST = "$TL/test/"

    const val TLO_PROFILE_GE = "GE"
    const val TLO_PROFILE_EE = "EE"
    const val TLO_PROFILE_LE = "LE"
    const val TLO_PROFILE_OTHER = "OTHER"

    /**
     * ServerApi matches these with String.contains, so the edge entries keep their ports; the port
     * is the only thing that tells them apart.
     */
    const val HOST_LE_LIVE = "le.service.example"
    const val HOST_LE_EDGE = "edge.internal.example:10443"
    const val HOST_LE_TEST = "test-le.internal.example"
    const val HOST_DSB_TEST = "test-d.internal.example"
    const val HOST_EE_LIVE = "ee.service.example"
    const val HOST_EE_EDGE = "edge.internal.example:9443"
    const val HOST_EE_TEST = "test-ee.internal.example"
    const val HOST_GE_LIVE = "ge.service.example"
    const val HOST_GE_EDGE = "edge.internal.example:8443"
    const val HOST_GE_TEST = "test-ge.internal.example"
    /**
     * Counts as live in ServerApi.isTestNode and maps to the GE profile in ServerApi.getProfile.
     */
    const val HOST_USG_LIVE = "usg.service.example"

    const val SCHEME_TL = "tl"
    const val SCHEME_HTTPS = "https"
    const val SCHEME_CL150 = "cl150"

    const val HOST_APPLICATION = "application"

    const val PARAM_AUTH_TOKEN = "jwt"
    const val PARAM_AUTH_LINK = "authLink"

    /**
     * Returned by ServerApi.getHostname and getNode when a URL cannot be parsed.
     */
    const val VALUE_UNKNOWN = "UNKNOWN"
}
