/*
 * Tests two String extensions that classify URLs under a node base: isLogoutUrl and
 * isLoadingNodeFinished.
 */
package com.telvobex.android.mon.webapp.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** The URL rules the main screen decides by. */
class WebAppUrlRulesTest {
    private val node = "https://portal.webapp.example/central/"

    @Test
    fun logoutUrls() {
        // The logout path, the blank page and the plain login page count as logout, with case
        // ignored. A login page carrying a ticket query does not, whether or not the ticket has a
        // value, and neither does the dashboard.
        val urls = listOf("game/ng/logout", "GAME/NG/#/blank", "game/ng/#/login", "game/ng/#/login?ticket=t1", "game/ng/#/login?ticket&rbdg", "game/ng/#/dashboard")
        assertEquals(listOf(true, true, true, false, false, false), urls.map { (node + it).isLogoutUrl() })
    }

    @Test
    fun nodePagesThatEndTheLoading() {
        val pages = listOf("dashboard", "browse", "myclasses", "options", "resources", "chooselanguage", "agreements", "learned", "finalizeaccount")
        // The listed pages under game/ng/#/ count even in upper case. The bare app path, an item
        // page and a path without ng do not.
        assertEquals(true, pages.all { (node + "game/ng/#/" + it.uppercase()).isLoadingNodeFinished() })
        assertEquals(false, listOf("game/ng/", "game/ng/#/item/7", "game/#/dashboard").any { (node + it).isLoadingNodeFinished() })
    }
}
