/*
 * Tests how SimpleCookieJar keeps REST cookies per user and moves the session cookie between those
 * jars and the WebView's CookieManager. Before each test the in-memory database is recreated, so
 * no user is current. Jars are fetched by user id through restCookieJarFor, filled through
 * saveFromResponse and read back through the loaded helper. syncCookiesFor copies from a user's
 * jar into the CookieManager, and syncWebViewCookiesFor copies from the CookieManager into the
 * jar.
 */
package com.telvobex.android.mon.webapp.cookies

import android.webkit.CookieManager
import com.telvobex.android.mon.webapp.storage.AppDatabase
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleCookieJarTest {
    private val game = "https://cookies.example/central/game/"

    /**
     * Every test cookie has the domain cookies.example and, by default, the /central/game/ path,
     * so it matches URLs under the game field.
     */
    private fun cookie(name: String, value: String, path: String = "/central/game/") =
        Cookie.Builder().name(name).value(value).domain("cookies.example").path(path).build()

    private fun SimpleCookieJar.loaded(url: String) = loadForRequest(url.toHttpUrl()).map { "${it.name}=${it.value}@${it.domain}${it.path}" }

    @Before
    fun noCurrentUser() {
        // recreate = true discards any database from an earlier test, so no user is marked
        // current.
        AppDatabase.getAppDatabase(inMemory = true, recreate = true)
    }

    @Test
    fun theRestSessionCookieReachesTheWebView() {
        val jar = SimpleCookieJar.restCookieJarFor("cookie-user-1")
        jar.saveFromResponse((game + "rest/mobile/auth").toHttpUrl(), listOf(cookie("JSESSIONID", "rest1"), cookie("seen", "yes")))
        assertEquals(listOf("JSESSIONID=rest1@cookies.example/central/game/"), jar.loaded(game + "ng/").filter { it.startsWith("JSESSIONID") })
        // A URL under /north/game/ lies outside the stored /central/game/ path, so nothing is
        // returned.
        assertEquals(emptyList<String>(), jar.loaded("https://cookies.example/north/game/"))

        SimpleCookieJar.syncCookiesFor("cookie-user-1")
        // Only the session cookie is handed on.
        assertEquals("JSESSIONID=rest1", CookieManager.getInstance().getCookie(game + "ng/"))
    }

    @Test
    fun theWebViewSessionReplacesTheRestOneOrIsAddedOnTheNodesGamePath() {
        val jar = SimpleCookieJar.restCookieJarFor("cookie-user-2")
        jar.saveFromResponse(game.toHttpUrl(), listOf(cookie("JSESSIONID", "rest2")))
        // The WebView now holds a different JSESSIONID on the same path; after the sync it
        // replaces rest2 in the jar, although the sync URL carries ng/ and a fragment.
        CookieManager.getInstance().setCookie(game, "JSESSIONID=web2; path=/central/game/")
        SimpleCookieJar.syncWebViewCookiesFor("cookie-user-2", game + "ng/#/dashboard")
        assertEquals(listOf("JSESSIONID=web2@cookies.example/central/game/"), jar.loaded(game))

        val north = "https://cookies.example/north/game/"
        CookieManager.getInstance().setCookie(north, "JSESSIONID=web3; path=/north/game/")
        // A new user's jar starts empty, so here the WebView cookie is added rather than replacing
        // one, on the /north/game/ path.
        val fresh = SimpleCookieJar.restCookieJarFor("cookie-user-3")
        SimpleCookieJar.syncWebViewCookiesFor("cookie-user-3", north + "ng/")
        assertEquals(listOf("JSESSIONID=web3@cookies.example/north/game/"), fresh.loaded(north))
    }

    @Test
    fun cookiesGatheredBeforeTheUserIsKnownMoveToTheUsersJar() {
        // A jar fetched for a null user collects cookies before the user is known; the first jar
        // fetched for a real user takes them over, and the null jar is then empty.
        SimpleCookieJar.restCookieJarFor(null).saveFromResponse(game.toHttpUrl(), listOf(cookie("JSESSIONID", "early")))
        assertEquals(listOf("JSESSIONID=early@cookies.example/central/game/"), SimpleCookieJar.restCookieJarFor("cookie-user-4").loaded(game))
        assertEquals(emptyList<String>(), SimpleCookieJar.restCookieJarFor(null).loaded(game))
    }
}
