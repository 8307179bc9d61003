/*
 * Builds OkHttp clients that all use 90-second connect, write and read timeouts. Every client
 * except the download client gets an interceptor that stamps each request with the user agent,
 * client name and version, device token, app name header and, when credentials are given, a Basic
 * authorization header. The download client skips that interceptor and instead limits TLS trust to
 * one certificate from raw resources, picked by a substring of the domain: getKeyStore loads it,
 * getTrustManager wraps it, and getSSLContextForDomain builds a TLS context from it. A cookie jar
 * is attached only when one is passed.
 */
package com.telvobex.android.mon.webapp.rest

import android.util.Base64
import android.util.Log

import com.telvobex.android.mon.webapp.AppConfig
import com.telvobex.android.mon.webapp.BaseApplication
import com.telvobex.android.mon.webapp.BuildConfig
import com.telvobex.android.mon.webapp.R
import com.telvobex.android.mon.webapp.cookies.SimpleCookieJar
import com.telvobex.android.mon.webapp.target.AppTarget

import java.io.BufferedInputStream
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Request

object HttpClientBuilder {
    private const val BASIC_AUTH = "Authorization"
    private const val USER_AGENT = "User-Agent"
    const val TICKET_HEADER = "X-TICKET"
    const val TICKET_TS_HEADER = "X-TS"
    const val DEVICE_TOKEN_HEADER = "X-DEVICE-TOKEN"
    const val USER_ID_HEADER = "X-USERID"
    const val CLIENT_NAME = "X-CLIENT-NAME"
    const val CLIENT_VERSION = "X-CLIENT-VERSION"
    const val APPNAME_HEADER = "X-APPNAME"
    const val LOGIN_HEADER = "X-LOGIN"
    private const val TIMEOUT = 90L
    private val TAG = HttpClientBuilder::class.java.simpleName

    /**
     * Builds an in-memory keystore holding exactly one certificate under alias "ca". The when
     * checks substrings in order, so a domain containing both picks the first match, and the empty
     * default domain falls through to the else resource.
     */
    private fun getKeyStore(domain: String = ""): KeyStore{
        // Tell the CertificateFactory to use X.509
        val factory = CertificateFactory.getInstance("X.509");

        // Pick the pinned certificate that matches the domain
        val resId = when{
            domain.contains("s3.amazonaws.com") -> R.raw.amazonaws_live_certificate
            domain.contains("telvobex.com") -> R.raw.transparent_live_certificate
            else -> R.raw.amazonaws_test_certificate
        }
        // Load the certificate file from the raw resources
        val resources = BaseApplication.instance.resources
        // The stream is closed in finally, so it is released even when parsing the certificate
        // throws.
        var caInput = BufferedInputStream(resources.openRawResource(resId))
        val ca: Certificate
        try {
            // Get the certificate from the file.
            ca = factory.generateCertificate(caInput)
            println("ca=" + (ca as X509Certificate).subjectDN)
        } finally {
            caInput.close()
        }

        // Empty keystore of the default type holding only this certificate
        val keyStoreLocal = KeyStore.getInstance(KeyStore.getDefaultType())
        val password = null
        // Loading from a null stream creates an empty keystore instead of reading one, so the
        // password has no effect here.
        keyStoreLocal.load(null, password)

        // Set the certificate Alias and entry to the KeyStore
        val alias = "ca"
        keyStoreLocal.setCertificateEntry(alias, ca)

        return keyStoreLocal
    }

    /**
     * Initialising the factory with the single-certificate keystore makes the returned manager
     * accept only chains that lead to that certificate.
     */
    private fun getTrustManager(domain: String = ""): X509TrustManager {
        val keyStore = getKeyStore(domain)
        // Create a TrustManager that trusts the CAs in our keystore
        val tmfAlgorithm: String = TrustManagerFactory.getDefaultAlgorithm()
        val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
        tmf.init(keyStore)

        // Exactly one X509TrustManager is expected from tmf
        val trustManagers: Array<TrustManager> = tmf.trustManagers
        // Any other shape throws IllegalStateException; getSSLContextForDomain catches it, and
        // applySslSettings only calls this again after a context was built.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        return trustManagers[0] as X509TrustManager
    }

    /**
     * Returns null instead of throwing when loading the certificate or building the context fails;
     * the exception is only logged.
     */
    private fun getSSLContextForDomain(domain: String = ""): SSLContext? {
        var sslContext: SSLContext? = null
        try {
            val trustManager = getTrustManager(domain)

            sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is presented; a null SecureRandom uses
            // the default source.
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        } catch (e: Exception) {
            Log.e(TAG, "SSLContext generation exception " + e)
        }
        return sslContext
    }

    @JvmStatic
    internal fun buildRestClient(cookieJar: SimpleCookieJar?, enableLogging: Boolean = true): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Without a jar, OkHttp's default stores no cookies.
        cookieJar?.let {
            builder.cookieJar(it)
        }
        addHeaders(builder)
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        return builder.build()
    }

    @JvmStatic
    internal fun buildDownloadClient(domain: String, cookieJar: SimpleCookieJar?): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Pinning is applied per domain; this client gets no header interceptor, so its requests
        // carry none of the app headers.
        builder.applySslSettings(domain)
        cookieJar?.let {
            builder.cookieJar(it)
        }
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        return builder.build()
    }

    @JvmStatic
    internal fun buildRestClient(username: String, password: String): OkHttpClient{
        val builder = OkHttpClient.Builder()
        // The credentials are captured by the interceptor, so every request from this client
        // carries the Basic header.
        addHeaders(builder, username, password)
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        return builder.build()
    }

    @JvmStatic
    internal fun buildRestClient(): OkHttpClient{
        val builder = OkHttpClient.Builder()
        addHeaders(builder)
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        return builder.build()
    }

    /**
     * The interceptor runs once per request, rebuilding it from the original before passing it
     * down the chain.
     */
    private fun addHeaders(builder: OkHttpClient.Builder, username:String? = null, password: String? = null){
        builder.addInterceptor { chain ->
            val requestBuilder: Request.Builder = chain.request().newBuilder()
            // These two helpers use addHeader, which appends, while the headers set below use
            // header, which replaces any existing value.
            addUserAgent(requestBuilder)
            addClientInformation(requestBuilder)

            // Both values must be non-null; for example "user:secret" is UTF-8 encoded and becomes
            // "Basic dXNlcjpzZWNyZXQ=" with no line breaks.
            if(username!=null && password!=null) {
                val bytes = "$username:$password".toByteArray(Charsets.UTF_8)
                requestBuilder.header(BASIC_AUTH, "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            // Requests whose URL contains "ssoTicketLogin" skip the app name header, which
            // otherwise carries the same string as the user agent.
            if(!chain.request().url.toString().contains("ssoTicketLogin"))
                requestBuilder.header(APPNAME_HEADER, AppConfig.getUserAgent())
            requestBuilder.header(DEVICE_TOKEN_HEADER, AppConfig.getDeviceId())

            val request: Request = requestBuilder.build()
            chain.proceed(request)
        }
    }

    /**
     * If no context can be built, the builder keeps the platform's default trust and only an error
     * is logged.
     */
    private fun OkHttpClient.Builder.applySslSettings(domain: String = "") {
        val sslContext: SSLContext? = getSSLContextForDomain(domain)
        if (sslContext != null) {
            // Builds a second trust manager from the same resource, since OkHttp needs the manager
            // alongside the socket factory.
            val trustManager = getTrustManager(domain)
            this.sslSocketFactory(sslContext.socketFactory, trustManager)
        } else {
            Log.e(TAG, "SSLContext null")
        }

    }

    private fun addUserAgent(requestBuilder: Request.Builder){
        requestBuilder.addHeader(USER_AGENT, AppConfig.getUserAgent())
    }

    /**
     * The version comes from the build configuration, so it changes with each build rather than at
     * runtime.
     */
    private fun addClientInformation(requestBuilder: Request.Builder){
        requestBuilder.addHeader(CLIENT_NAME, AppTarget.clientName)
        requestBuilder.addHeader(CLIENT_VERSION, BuildConfig.VERSION_NAME)
    }

    @JvmStatic
    internal fun buildULRestClient(): OkHttpClient{
        val builder = OkHttpClient.Builder()
        addHeaders(builder)
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
        return builder.build()
    }

    @JvmStatic
    internal fun buildLERestClient(): OkHttpClient{
        val builder = OkHttpClient.Builder()
        addHeaders(builder)
        builder.connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS)
            return builder.build()
        }
}
