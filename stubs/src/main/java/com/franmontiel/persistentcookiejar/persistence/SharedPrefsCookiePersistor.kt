/*
 * Stand-in for com.franmontiel:PersistentCookieJar's persistor, which no registry here serves: it
 * keeps each persistent cookie in SharedPreferences as its Set-Cookie text.
 */
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context

import okhttp3.Cookie
import okhttp3.HttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = preferences.all.values.mapNotNull { text ->
        val cookie = Cookie.parse(HttpUrl.get("https://localhost/"), text as String)
        // The domain is read back from the text, so the cookie is parsed again for its own host.
        cookie?.let { Cookie.parse(HttpUrl.get("https://${it.domain()}${it.path()}"), text) }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) editor.putString(key(cookie), cookie.toString())
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        for (cookie in cookies) editor.remove(key(cookie))
        editor.apply()
    }

    private fun key(cookie: Cookie) = "${if (cookie.secure()) "https" else "http"}://${cookie.domain()}${cookie.path()}|${cookie.name()}"
}
