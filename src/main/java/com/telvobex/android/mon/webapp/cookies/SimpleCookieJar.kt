/*
 * Acts as the OkHttp cookie store for REST calls, one jar per user uuid, and mirrors the
 * JSESSIONID cookie between that store and the WebView's CookieManager. Responses fill a jar
 * through saveFromResponse and requests read it through loadForRequest. sync copies cached
 * JSESSIONID values into the WebView and syncFromWebView copies the WebView's value back; each
 * does anything only when areDifferent finds the two sides disagree. Successful syncs post SET to
 * a status LiveData shared by all jars.
 */
package com.telvobex.android.mon.webapp.cookies

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telvobex.android.mon.webapp.connection.SessionKeeper
import com.telvobex.android.mon.webapp.cookies.cache.SetCookieCache
import com.telvobex.android.mon.webapp.storage.AppDatabase
import com.telvobex.android.mon.webapp.util.node
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Cookies caching for further using in the rest queries
class SimpleCookieJar private constructor() : CookieJar {

    private val cache = SetCookieCache()

    init {
        // Every new jar posts NOT_SET to the shared status, so creating a jar for any user resets
        // what all observers see.
        cookiesStatusData.postValue(CookiesStatus.NOT_SET)
    }

    companion object {
        private val TAG = SimpleCookieJar::class.java.simpleName

        /**
         * Keyed by user uuid, plus one entry under USER_UUID_UNDEFINED for jars requested before a
         * uuid is known.
         */
        private val restJars: HashMap<String, SimpleCookieJar> = HashMap()

        private const val USER_UUID_UNDEFINED = "undefined"

        @JvmStatic
        @Synchronized
        private fun cookieJarFor(userUUID: String? = null, cookieJars: HashMap<String, SimpleCookieJar>): SimpleCookieJar {
            val itemName = if (cookieJars == restJars) "rest" else "other"
            // A null uuid maps to the undefined jar. With a uuid, an existing undefined jar is
            // re-keyed to it, replacing any jar that uuid already had, so cookies gathered before
            // the uuid was known become that user's.
            val jarKey = if (userUUID == null) { USER_UUID_UNDEFINED } else {
                val jarUndefined = cookieJars[USER_UUID_UNDEFINED]
                if (jarUndefined != null) {
                    // Сохраняем uuid в "undefined" jar, а затем перемещаем его
                    // в правильный jar - по uuid
                    // "undefined" jar = jar без uuid
                    cookieJars[userUUID] = jarUndefined
                    cookieJars.remove(USER_UUID_UNDEFINED)

                    Log.d(TAG, "Cookies of $itemName were moved from $USER_UUID_UNDEFINED jar into user uuid: $userUUID")
                }
                userUUID
            }

            // A missing jar is created and stored, so repeated calls for one key share one
            // instance.
            var cookieJar = cookieJars[jarKey]
            if (cookieJar == null) {
                cookieJar = SimpleCookieJar()
                cookieJars[jarKey] = cookieJar

                Log.d(TAG, "No $itemName jar for user uuid: $jarKey")

            } else {
                Log.d(TAG, "The $itemName jar found for user uuid: $jarKey")
            }

            Log.d(TAG, "All the $itemName cookies in a string:" + cookieJar.cache.map { it.name }.toString())

            return cookieJar
        }

        @JvmStatic
        @Synchronized
        fun restCookieJarFor(userUUID: String? = null): SimpleCookieJar {
            return this.cookieJarFor(userUUID, restJars)
        }

        @JvmStatic
        fun syncCookiesFor(userUUID: String?) {
            restCookieJarFor(userUUID).sync()
        }

        @JvmStatic
        fun syncWebViewCookiesFor(userUUID: String?, url: String?) {
            restCookieJarFor(userUUID).syncFromWebView(url)
        }

        val cookiesStatusData = MutableLiveData<CookiesStatus>()

        @JvmStatic
        fun clearCookiesStatus() {
            Log.d(TAG, "clearCookiesStatus")
            // Clears every WebView cookie and resets the shared status; the cookies cached in the
            // jars are left untouched.
            CookieManager.getInstance().removeSessionCookies(null)
            CookieManager.getInstance().removeAllCookies(null)
            cookiesStatusData.postValue(CookiesStatus.NOT_SET)
        }

        private fun isCookieExpired(cookie: Cookie): Boolean {
            return (cookie.expiresAt < System.currentTimeMillis())
        }
    }

    enum class CookiesStatus {
        SET,
        NOT_SET
    }

    val cookiesStatus: LiveData<CookiesStatus> by Companion::cookiesStatusData

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        Log.d(TAG, "Cookies added to cache in a string:" + cookies.map { it.name } + " for url $url")
        val correctCookies = ArrayList<Cookie>()
        // Each cookie is rebuilt with the request host as its domain, keeping only name, path and
        // value; expiry, secure and httpOnly from the response are not copied, so the builder's
        // defaults apply. Example: a cookie the server scoped to a parent domain is stored against
        // the exact host that was called.
        cookies.forEach { it ->
            val correctHostCookie = url.host.let { host ->
                Log.d(TAG, "Cookies are host $host")
                Cookie.Builder()
                    .name(it.name)
                    .domain(host)
                    .path(it.path)
                    .value(it.value)
                    .build()
            }
            correctCookies.add(correctHostCookie)
        }
        cache.addAll(correctCookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val cookies = ArrayList<Cookie>()
        // The first pass drops expired cookies through the iterator, which permits removal while
        // iterating; the second keeps those Cookie.matches accepts for url by domain, path and
        // scheme.
        cache.iterator().run {
            forEach {
                if (isCookieExpired(it)) {
                    this.remove()
                }
            }
        }

        cache.iterator().run {
            forEach {
                if (it.matches(url)) {
                    cookies.add(it)
                }
            }
        }
        Log.d(TAG, "Cookies loaded from cache in a string:" + cookies.map { it.name } + " for url $url")
        return cookies
    }

    @Synchronized
    private fun print(url: HttpUrl, cookies: List<Cookie>) {
        Log.d(TAG, "Cookies for url: $url")
        cookies.forEach {
            Log.d(TAG, it.name)
        }
    }

    @Synchronized
    private fun sync() {
        // Skipped when the WebView already holds every cached JSESSIONID value, so the five-second
        // success callback from SessionKeeper does not rewrite WebView cookies each time.
        if (areDifferent()) {
            val cookies = LinkedHashMap<String, String>()
            cache.forEach { localCookie ->
                val url = "https://" + localCookie.domain
                val value = localCookie.value
                val path = localCookie.path
                if (localCookie.name == "JSESSIONID") {
                    val jSessionIDstring = "JSESSIONID=$value" + "; path=$path" + ";"
                    cookies[url] = jSessionIDstring
                    Log.i(TAG, "Cookie prepare to sync from rest to webview JSESSIONID" + " path $path" + " url $url")
                }
            }

            CookieManager.getInstance().setAcceptCookie(true)
            // Session cookies are cleared before the cached values are written, and flush persists
            // the result.
            CookieManager.getInstance().removeSessionCookies(null)

            cookies.entries.forEach {
                val url = it.key
                val value = it.value
                CookieManager.getInstance().setCookie(url, value)
            }
            CookieManager.getInstance().flush()
            cookiesStatusData.postValue(CookiesStatus.SET)
            Log.d(TAG, "Cookies are synchronized from rest to webview successfully")
        }
    }

    @Synchronized
    private fun syncFromWebView(url: String?) {
        if (areDifferent(url)) {
            var jSessionID: String? = null
            val cookies = CookieManager.getInstance().getCookie(url)
            if (cookies != null) {
                // Parses a "name=value; name=value" header; a part that does not split into
                // exactly two pieces, such as a value containing '=', is ignored. Example: "a=1;
                // JSESSIONID=X; JSESSIONID=Y" gives Y.
                cookies.split(";").forEach {
                    it.trim().split("=").run {
                        if (this.size == 2) {
                            if (this[0] == "JSESSIONID") {
                                jSessionID = this[1] // Take the last one
                            }
                        }
                    }
                }
                if (jSessionID != null) {
                    var jSessionIDCookieWithSourcePath: Cookie? = null
                    // Every cached JSESSIONID whose value differs is removed and a replacement
                    // built with its domain and path and the WebView value; if several differ,
                    // only the last replacement is added back.
                    cache.iterator().run {
                        forEach {
                            if (it.name == "JSESSIONID" && it.value != jSessionID) {
                                Log.i(TAG, "REST has session cookies, so we replace it with new: domain ${it.domain} path: ${it.path}")
                                jSessionIDCookieWithSourcePath = Cookie.Builder()
                                    .name("JSESSIONID")
                                    .domain(it.domain)
                                    .path(it.path)
                                    .value(jSessionID!!)
                                    .build()
                                this.remove()
                            }
                        }
                    }
                    // Reached when no cached JSESSIONID had a different value; the new cookie uses
                    // the URL's host and the path "/" + url.node + "/game/".
                    if (jSessionIDCookieWithSourcePath == null && url != null) {
                        val path = "/"+url.node+"/game/"
                        Log.i(TAG, "REST has no session cookies, so we create new: domain ${Uri.parse(url).host} path: " + path)
                        val domain = Uri.parse(url).host
                        jSessionIDCookieWithSourcePath = Cookie.Builder()
                            .name("JSESSIONID")
                            .domain(domain)
                            .path(path)
                            .value(jSessionID!!)
                            .build()
                    }
                    jSessionIDCookieWithSourcePath?.let{
                        Log.i(TAG, "Cookie sync from webview to rest JSESSIONID")
                        cache.addAll(listOf(it))
                        cookiesStatusData.postValue(CookiesStatus.SET)
                    }
                }
            }
            Log.d(TAG, "Cookies are synchronized from webview to rest successfully")

            // Whenever the two sides differed, checks start for the stored current user if they
            // are not running; on success SessionKeeper calls sync back into this jar.
            val currentUser = AppDatabase.getAppDatabase().currentUser
            if (currentUser != null && SessionKeeper.isStarted.not()) {
                SessionKeeper.startWithUser(currentUser)
            }
        }
    }

    private fun areDifferent(webViewUrl: String? = null): Boolean {
        val cookies = LinkedHashMap<String, String>()
        cache.forEach { localCookie ->
            val url = "https://" + localCookie.domain + localCookie.path
            val value = localCookie.value
            if (localCookie.name == "JSESSIONID") {
                val jSessionIDstring = "JSESSIONID=$value"
                cookies[url] = jSessionIDstring
            }
        }
        var different = false;
        for (entry in cookies.entries) {
            val url = entry.key
            val value = entry.value
            val cookieString = CookieManager.getInstance().getCookie(url)
            if (cookieString == null) {
                Log.d(TAG, "Cookies are not in web view")
                different = true
                break
            } else if (!cookieString.contains(value, ignoreCase = true)) {
                Log.d(TAG, "Cookies are not in web view")
                different = true
                break
            } else {
                Log.d(TAG, "Cookies are already in web view")
            }
        }

        // With no cached JSESSIONID, any WebView cookie for webViewUrl counts as different so
        // syncFromWebView can seed the cache; sync passes no url, so for it an empty cache never
        // counts as different.
        if (cookies.isEmpty() && webViewUrl != null && CookieManager.getInstance().getCookie(webViewUrl) != null) {
            Log.d(TAG, "Cookies are not in rest")
            different = true
        }

        return different
    }
}
