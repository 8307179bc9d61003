/*
 * Stores at most one cookie per name, domain, path, secure and host-only combination in a HashSet
 * of IdentifiableCookie wrappers, and hands them back as plain Cookie values through a mutable
 * iterator.
 */
package com.telvobex.android.mon.webapp.cookies.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {

    private val cookies = HashSet<IdentifiableCookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        for (cookie in IdentifiableCookie.decorateAll(newCookies)) {
            // HashSet.add keeps an already present equal element, so removing first is what lets
            // the newer cookie replace the stored one.
            cookies.remove(cookie)
            cookies.add(cookie)
        }
    }

    fun clear() {
        cookies.clear()
    }

    override fun iterator(): MutableIterator<Cookie> = SetCookieCacheIterator()

    private inner class SetCookieCacheIterator : MutableIterator<Cookie> {

        private val iterator: MutableIterator<IdentifiableCookie> = cookies.iterator()

        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): Cookie = iterator.next().cookie
        override fun remove() = iterator.remove()
    }
}
