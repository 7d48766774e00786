/*
 * Builds API and content urls on the configured host, and parses and writes cookies.
 */
package mn.ho.system.helpers

import mn.ho.system.net.HttpParameters
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpCookie

@RunWith(RobolectricTestRunner::class)
class UrlHelperTest {
    @Test
    fun buildsUrlsOnTheConfiguredHost() {
        val params = HttpParameters().apply { add("a", 1); add("b", "x y") }
        // A relative path goes under the configured host's /api path over https.
        assertEquals("https://localhost:8443/api/user/info/5", UrlHelper.buildUrl("user/info/5"))
        // On a full url, parameters are encoded with %20 for spaces.
        assertEquals("https://localhost:8443/api/auth/login?a=1&b=x%20y", UrlHelper.buildUrl("auth/login", params))
        assertEquals("https://other.example/x?a=1&b=x%20y", UrlHelper.buildUrl("https://other.example/x", params))
        // A blank path gives only the form-encoded query, with + for spaces.
        assertEquals("a=1&b=x+y", UrlHelper.buildUrl(" ", params))
        assertNull(UrlHelper.buildUrl(null))

        // Parameters are added after the query already on the url, using form encoding.
        assertEquals("https://h/x?c=3&a=1&b=x+y", UrlHelper.combineUrl("https://h/x?c=3", params))
        // A trailing ? is dropped when there are no parameters.
        assertEquals("https://h/x", UrlHelper.combineUrl("https://h/x?", null))

        // A bare path is served from /public on the configured host.
        assertEquals("https://localhost:8443/public/avatars/a.png", UrlHelper.contentUrl("avatars/a.png"))
        // A localhost url, with or without a port, moves to the configured host over https; other
        // hosts are left alone.
        assertEquals("https://localhost:8443/img/a.png", UrlHelper.contentUrl("http://localhost/img/a.png"))
        assertEquals("https://localhost:8443/img/a.png", UrlHelper.contentUrl("http://localhost:3000/img/a.png"))
        assertEquals("https://cdn.example/img/a.png", UrlHelper.contentUrl("https://cdn.example/img/a.png"))
    }

    @Test
    fun parsesAndBuildsCookies() {
        val before = System.currentTimeMillis()
        // Max-Age is counted from the moment of parsing.
        val cookie = UrlHelper.parseRawCookie("sid=abc; Path=/; Domain=localhost; Max-Age=3600; Secure")
        assertEquals("sid" to "abc", cookie.name to cookie.value)
        assertEquals("/" to "localhost", cookie.path to cookie.domain)
        assertTrue(cookie.isSecure)
        // The window allows up to ten seconds of drift around 3600 seconds.
        assertTrue(cookie.expiryDate.time - before in 3600_000L..3610_000L)
        // A value ending in = is kept whole, and Comment, HttpOnly, SameSite and Expires are all
        // accepted.
        val server = UrlHelper.parseRawCookie("sid=YWI=; Path=/api; Comment=login; HttpOnly; SameSite=Lax; Expires=Wed, 21 Oct 2026 07:28:00 GMT")
        assertEquals("YWI=" to "/api", server.value to server.path)
        assertEquals(1792567680000L, server.expiryDate.time)
        // These fail to parse: an empty value, a value with = inside it, an unknown attribute, and
        // Path with no value.
        for (bad in listOf("sid=", "a=b=c", "sid=abc; Color=red", "sid=abc; Path"))
            assertTrue(bad, runCatching { UrlHelper.parseRawCookie(bad) }.isFailure)

        val http = HttpCookie("sid", "abc").apply { path = "/"; domain = "localhost" }
        // The string builder quotes each value and writes the attribute names in lower case.
        assertEquals("sid=\"abc\"; path=\"/\"; domain=\"localhost\"", UrlHelper.cookieStringBuilder(http).toString())
    }
}
