/*
 * Builds Retrofit service proxies for the REST interfaces and classifies node URLs by host. Each
 * factory pairs a client from HttpClientBuilder with a Gson converter. The client is a per-user
 * cookie client, a credentialed client, a plain client, or the UL or LE client. The Gson converter
 * writes Date as epoch seconds and reads or writes only @Expose fields. The object holds no state,
 * so every call builds a new client and Gson. The URL helpers use substring checks or java.net.URL
 * parsing, and the parsing helpers fall back to "UNKNOWN" on any exception.
 */
package com.telvobex.android.mon.webapp.rest

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.rest.rest.LERestApi
import com.telvobex.android.mon.webapp.rest.rest.RestApi
import com.telvobex.android.mon.webapp.rest.rest.ULRestApi

import java.net.URL
import java.util.Date

import kotlin.jvm.JvmStatic

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServerApi {

    /**
     * Cookies go through the jar that SimpleCookieJar.restCookieJarFor gives for userUUID, which
     * may be null, and enableLogging is passed on to the client builder.
     */
    @JvmStatic
    fun newRestApiInstance(userUUID: String? = null, baseUrl: String, enableLogging: Boolean = true): RestApi {
        val cookieJar = SimpleCookieJar.restCookieJarFor(userUUID)
        val restClient = HttpClientBuilder.buildRestClient(cookieJar, enableLogging)
        // Dates travel as whole seconds: a Date of 1500 ms is sent as 1, and a received 1700000000
        // becomes Date(1700000000000), so sub-second precision is lost on the way out.
        val gsonBuilder = GsonBuilder().apply {
            // to accommodate for epoch datetime
            registerTypeAdapter(Date::class.java, JsonSerializer { src: Date, _, _ -> JsonPrimitive(src.time / 1000) })
            registerTypeAdapter(Date::class.java, JsonDeserializer { json: JsonElement, _, _ -> Date(json.asLong * 1000) })
        }
        // With excludeFieldsWithoutExposeAnnotation, any entity field lacking @Expose is silently
        // skipped in both directions.
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()))
                .client(restClient)
                .build()
                .create(RestApi::class.java)
    }

    /**
     * Takes no base URL; the environment flag alone picks between the two TL constants.
     */
    @JvmStatic
    fun newULRestApiInstance(testEnvironment: Boolean): ULRestApi {
        val restClient = HttpClientBuilder.buildULRestClient()
        val gsonBuilder = GsonBuilder().apply {
            // to accommodate for epoch datetime
            registerTypeAdapter(Date::class.java, JsonSerializer { src: Date, _, _ -> JsonPrimitive(src.time / 1000) })
            registerTypeAdapter(Date::class.java, JsonDeserializer { json: JsonElement, _, _ -> Date(json.asLong * 1000) })
        }
        val baseUrl = if (testEnvironment) RestConstants.TL_TEST else RestConstants.TL
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()))
            .client(restClient)
            .build()
            .create(ULRestApi::class.java)
    }

    /**
     * The username and password are handed to HttpClientBuilder.buildRestClient; unlike the first
     * overload, no cookie jar is attached.
     */
    @JvmStatic
    fun newRestApiInstance(baseUrl: String, username: String, password: String): RestApi {
        val restClient = HttpClientBuilder.buildRestClient(username, password)
        val gsonBuilder = GsonBuilder().apply {
            // to accommodate for epoch datetime
            registerTypeAdapter(Date::class.java, JsonSerializer { src: Date, _, _ -> JsonPrimitive(src.time / 1000) })
            registerTypeAdapter(Date::class.java, JsonDeserializer { json: JsonElement, _, _ -> Date(json.asLong * 1000) })
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()))
            .client(restClient)
            .build()
            .create(RestApi::class.java)
    }

    /**
     * Uses a client built with no cookie jar and no credentials.
     */
    @JvmStatic
    fun newRestApiInstance(baseUrl: String): RestApi {
        val restClient = HttpClientBuilder.buildRestClient()
        val gsonBuilder = GsonBuilder().apply {
            // to accommodate for epoch datetime
            registerTypeAdapter(Date::class.java, JsonSerializer { src: Date, _, _ -> JsonPrimitive(src.time / 1000) })
            registerTypeAdapter(Date::class.java, JsonDeserializer { json: JsonElement, _, _ -> Date(json.asLong * 1000) })
        }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()))
            .client(restClient)
            .build()
            .create(RestApi::class.java)
    }

    /**
     * Same converter setup as the other factories, but the proxy is created for the LERestApi
     * interface over the LE client.
     */
    @JvmStatic
    fun newLERestApiInstance(baseURL: String): LERestApi {
        val restClient = HttpClientBuilder.buildLERestClient()
        val gsonBuilder = GsonBuilder().apply {
            // to accommodate for epoch datetime
            registerTypeAdapter(Date::class.java, JsonSerializer { src: Date, _, _ -> JsonPrimitive(src.time / 1000) })
            registerTypeAdapter(Date::class.java, JsonDeserializer { json: JsonElement, _, _ -> Date(json.asLong * 1000) })
        }

        return Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.excludeFieldsWithoutExposeAnnotation().create()))
            .client(restClient)
            .build()
            .create(LERestApi::class.java)
    }

    fun isTestNode(baseUrl: String): Boolean {
        val prodSubStrings = listOf(RestConstants.HOST_EE_LIVE, RestConstants.HOST_LE_LIVE, RestConstants.HOST_GE_LIVE, RestConstants.HOST_USG_LIVE)
        return !prodSubStrings.any { baseUrl.contains(it) }
    }

    /**
     * Checks run in the order GE, EE, LE, and the first match wins. "edge.internal.example:9443"
     * gives EE, while the same host without a port, or HOST_DSB_TEST, falls through to OTHER.
     */
    fun getProfile(nodeUrl: String): String {
        val geUrls = listOf(RestConstants.HOST_GE_EDGE, RestConstants.HOST_GE_TEST, RestConstants.HOST_GE_LIVE, RestConstants.HOST_USG_LIVE)
        if (geUrls.any { nodeUrl.contains(it) }) {
            return RestConstants.TLO_PROFILE_GE

        }
        val eeUrls = listOf(RestConstants.HOST_EE_EDGE, RestConstants.HOST_EE_TEST, RestConstants.HOST_EE_LIVE)
        if (eeUrls.any { nodeUrl.contains(it) }) {
            return RestConstants.TLO_PROFILE_EE
        }

        val leUrls = listOf(RestConstants.HOST_LE_EDGE, RestConstants.HOST_LE_TEST, RestConstants.HOST_LE_LIVE)
        if (leUrls.any { nodeUrl.contains(it) }) {
            return RestConstants.TLO_PROFILE_LE
        }

        return RestConstants.TLO_PROFILE_OTHER
    }

    fun getHostname(nodeUrl: String): String {
        return try {
            URL(nodeUrl).let { it.host + if (it.port == -1) "" else ":${it.port}" }
        } catch (e: Exception) {
            RestConstants.VALUE_UNKNOWN
        }
    }

    /**
     * Takes the first path segment: the path "/node1/api" splits into ["", "node1", "api"], giving
     * "node1". An empty path splits into [""], so get(1) throws and the result is UNKNOWN.
     */
    fun getNode(nodeUrl: String): String {
        return try {
            URL(nodeUrl).path.split('/').get(1)
        } catch (e: Exception) {
            RestConstants.VALUE_UNKNOWN
        }
    }
}
