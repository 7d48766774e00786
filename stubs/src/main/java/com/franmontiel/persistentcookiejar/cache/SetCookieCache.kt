/*
 * Stand-in for com.franmontiel:PersistentCookieJar's cache, which no registry here serves: a set
 * of cookies where a new cookie replaces the one of the same name, domain and path.
 */
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        for (cookie in newCookies) cookies[key(cookie)] = cookie
    }

    fun removeAll(oldCookies: Collection<Cookie>) {
        for (cookie in oldCookies) cookies.remove(key(cookie))
    }

    override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()

    private fun key(cookie: Cookie) = "${cookie.name()}|${cookie.domain()}|${cookie.path()}"
}
