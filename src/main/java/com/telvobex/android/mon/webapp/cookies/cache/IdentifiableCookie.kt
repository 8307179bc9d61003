/*
 * Wraps an OkHttp Cookie so it can be a set or map key whose identity is its name, domain, path,
 * secure flag and host-only flag, ignoring value and expiry. Two wrappers of cookies that differ
 * only in value or expiry compare equal, which lets a cache replace a stored cookie with a newer
 * one of the same identity.
 */
package com.telvobex.android.mon.webapp.cookies.cache

import okhttp3.Cookie

class IdentifiableCookie(private val mCookie: Cookie) {

    companion object {

        /**
         * Wraps each cookie in the collection's iteration order, sizing the list up front; an
         * empty collection gives an empty list.
         */
        fun decorateAll(cookies: Collection<Cookie>): List<IdentifiableCookie> {
            val identifiableCookies = ArrayList<IdentifiableCookie>(cookies.size)
            for (cookie in cookies) {
                identifiableCookies.add(IdentifiableCookie(cookie))
            }
            return identifiableCookies
        }
    }

    val cookie: Cookie
        get() = mCookie

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IdentifiableCookie

        if (other.mCookie.name != mCookie.name) return false
        if (other.mCookie.domain != mCookie.domain) return false
        if (other.mCookie.path != mCookie.path) return false
        if (other.mCookie.secure != mCookie.secure) return false
        return other.mCookie.hostOnly == mCookie.hostOnly
    }

    /**
     * Mixes exactly the five fields that equals compares, so equal wrappers share a hash code.
     */
    override fun hashCode(): Int {
        var hash = 17
        hash = 31 * hash + mCookie.name.hashCode()
        hash = 31 * hash + mCookie.domain.hashCode()
        hash = 31 * hash + mCookie.path.hashCode()
        hash = 31 * hash + if (!mCookie.secure) 1 else 0
        hash = 31 * hash + if (!mCookie.hostOnly) 1 else 0
        return hash
    }
}
