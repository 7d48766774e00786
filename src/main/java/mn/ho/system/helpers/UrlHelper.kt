/*
 * Builds request URLs from the API schema, host and path items that AppConfig supplies, and merges
 * query parameters into existing URLs. It also parses raw cookie header strings into Apache
 * BasicClientCookie objects and writes HttpCookie values back out as quoted header text. The URL
 * methods read the config items on every call, so they pick up whatever AppConfig.current holds at
 * that moment. The cookie parser throws a plain Exception on malformed input and leaves handling
 * to the caller.
 */
package mn.ho.system.helpers

import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.UnsupportedEncodingException
import java.net.HttpCookie
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mn.ho.system.core.AppConfig
import mn.ho.system.net.HttpParameters
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.apache.hc.client5.http.utils.DateUtils
import org.apache.hc.core5.net.URLEncodedUtils

@Suppress("unused")

object UrlHelper {
    /**
     * Only this object can assign it, and nothing here reassigns it. contentUrl compares it
     * against a lower-cased copy of the URL, so it must stay lower case.
     */
    var LOCALHOST = "localhost"
        private set

    /**
     * Trailing empty segments are dropped, but a leading one is kept. "a/b/" gives ["a","b"] and
     * "/a" gives ["","a"].
     */
    fun getSegments(path: String): Array<String> {
        return path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    /**
     * The path is appended after a single "/" without encoding, so a leading "/" in path yields a
     * double slash.
     */
    fun botUrl(path: String): String {
        return "${AppConfig.current.getApiItem("schema")}://${AppConfig.current.getApiItem("host")}/$path"
    }

    /**
     * Relative paths go under the rootPath item. Absolute URLs pass through unchanged unless
     * localhost appears in their prefix.
     */
    fun contentUrl(path: String): String {
        val uriBuilder = Uri.Builder()
        if (path.startsWith("http")) {
            val lowerURL = path.toLowerCase()
            val idx = lowerURL.indexOf(LOCALHOST)
            // Absolute URLs pointing at localhost are moved onto the configured API host
            if (idx > 0 && idx < 10) {
                uriBuilder.scheme(AppConfig.current.getApiItem("schema")).encodedAuthority(AppConfig.current.getApiItem("host"))
                    .appendEncodedPath(path.substring(path.indexOf('/', idx) + 1))
            } else uriBuilder.encodedPath(path)
        }
        else uriBuilder.scheme(AppConfig.current.getApiItem("schema")).encodedAuthority(AppConfig.current.getApiItem("host"))
            .path(AppConfig.current.getApiItem("rootPath")).appendEncodedPath(path)
        return uriBuilder.build().toString()
    }


    /**
     * Relative actions are placed under the "path" item, not "rootPath". A blank or null action
     * with params returns only the encoded query with no "?", and one with no params returns null.
     */
    fun buildUrl(action: String?, params: HttpParameters? = null): String? {
        if (action != null && action.trim { it <= ' ' }.isNotEmpty()) {
            val uriBuilder = Uri.Builder()
            if (action.startsWith("http")) uriBuilder.encodedPath(action)
            else uriBuilder.scheme(AppConfig.current.getApiItem("schema")).encodedAuthority(AppConfig.current.getApiItem("host"))
                .path(AppConfig.current.getApiItem("path")).appendEncodedPath(action)
            if (params?.isNotEmpty()==true)
                for (param in params)
                    // appendQueryParameter percent-encodes each name and value and keeps duplicate
                    // names.
                    uriBuilder.appendQueryParameter(param.name, param.value)
            return uriBuilder.build().toString()
        } else if (params?.isNotEmpty() == true)
            return URLEncodedUtils.format(params, Charsets.UTF_8)
        return null
    }
    /**
     * The query already in fullUri goes before the new params. "a?x=1" with y=2 gives "a?x=1&y=2",
     * and "a?" with y=2 gives "a?y=2".
     */
    fun combineUrl(fullUri: String, params: HttpParameters?): String {
        var url = fullUri
        var query = if (params?.isNotEmpty()==true) {
            URLEncodedUtils.format(params, Charsets.UTF_8)
        }
        else ""
        if (url.endsWith("?"))
            url = url.substring(0, url.length -1)
        else {
            val quest = url.indexOf("?")
            if (quest > -1) {
                val inUrl = url.substring(0, quest)
                val inParams = url.substring(quest + 1)
                if (inParams.isNotEmpty())
                    query = "$inParams&$query"
                url = inUrl
            }
        }

        // The "?" is added only when there is a non-blank query, so a URL with nothing to add
        // comes back without one.
        if (query.trim { it <= ' ' }.isNotEmpty())
            query = "?$query"
        url += query
        return url
    }

    /**
     * This uses form encoding, so a space becomes "+" rather than "%20". It returns null only if
     * UTF-8 is reported unsupported.
     */
    fun encodeUrl(str: String) : String?{
        return try {
            URLEncoder.encode(str, Charsets.UTF_8.name())
        } catch (e: UnsupportedEncodingException) {
            Log.e("*UrlHelper", "Алдаа encodeUrl(str: String): String?: ", e)
            null
        }
    }

    /**
     * The first ';' part must be name=value, and each later part is an attribute. Any malformed
     * part rejects the whole cookie rather than being skipped.
     */
    fun parseRawCookie(rawCookie: String): BasicClientCookie {
        val rawCookieParams = rawCookie.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // dropLastWhile removes a trailing empty value, so "a=" gives one part and throws, as does
        // "a=b=c" with three parts. Trailing "=" padding stays in the value.
        val rawCookieNameAndValue = rawCookieParams[0].split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (rawCookieNameAndValue.size != 2) {
            throw Exception("Invalid cookie: missing name and value.")
        }

        val cookieName = rawCookieNameAndValue[0].trim { it <= ' ' }
        val cookieValue = rawCookieParams[0].substringAfter("=").trim { it <= ' ' }
        val cookie = BasicClientCookie(cookieName, cookieValue)

        for (i in 1 until rawCookieParams.size) {
            // Splitting happens after trimming, so " Path=/" gives ["Path","/"]. A value
            // containing '=' gives three parts and fails the size check below.
            val rawCookieParamNameAndValue = rawCookieParams[i].trim { it <= ' ' }.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val paramName = rawCookieParamNameAndValue[0].trim { it <= ' ' }

            // "secure" and "httponly" are the attributes accepted without a value.
            if (paramName.equals("secure", ignoreCase = true)) {
                cookie.isSecure = true
            } else if (paramName.equals("httponly", ignoreCase = true)) {
                cookie.setAttribute("httponly", null)
            } else {
                if (rawCookieParamNameAndValue.size != 2) {
                    throw Exception("Invalid cookie: attribute not a flag or missing value.")
                }

                val paramValue = rawCookieParamNameAndValue[1].trim { it <= ' ' }

                if (paramName.equals("expires", ignoreCase = true) || paramName.equals("expiry", ignoreCase = true)) {
                    // The date is parsed in the HTTP date format, and a ParseException escapes to
                    // the caller.
                    cookie.expiryDate = SimpleDateFormat(DateUtils.PATTERN_RFC1123, Locale.US).parse(paramValue)
                } else if (paramName.equals("max-age", ignoreCase = true)) {
                    // A non-numeric value throws NumberFormatException. Max-Age=3600 sets expiry
                    // to now plus 3,600,000 ms, and a negative value gives a past date.
                    val maxAge = java.lang.Long.parseLong(paramValue)
                    cookie.expiryDate = Date(System.currentTimeMillis() + maxAge * 1000)
                } else if (paramName.equals("domain", ignoreCase = true)) {
                    cookie.domain = paramValue
                } else if (paramName.equals("path", ignoreCase = true)) {
                    cookie.path = paramValue
                } else if (paramName.equals("comment", ignoreCase = true) || paramName.equals("samesite", ignoreCase = true)) {
                    cookie.setAttribute(paramName.lowercase(), paramValue)
                } else if (paramName.equals("version", ignoreCase = true)) {
                    // The version value is accepted so it does not reach the invalid-name branch,
                    // but nothing is stored on the cookie.
                    paramValue.toString()
                } else {
                    // Any attribute name not listed above fails the whole parse.
                    throw Exception("Invalid cookie: invalid attribute name.")
                }
            }
        }

        return cookie
    }

    /**
     * The value is always wrapped in double quotes, and path, domain and port are added only when
     * non-null. Name a, value b, path "/" gives a="b"; path="/".
     */
    fun cookieStringBuilder(httpCookie: HttpCookie): StringBuilder {
        with(httpCookie) {
            val builder = StringBuilder()
            builder.append(name)
                .append("=")
                .append("\"")
                .append(value)
                .append("\"")

            appendHttpCookieAttribute(builder, "path", path)
            appendHttpCookieAttribute(builder, "domain", domain)
            appendHttpCookieAttribute(builder, "port", portlist)
            return builder
        }
    }

    /**
     * A null builder or value is ignored silently.
     */
    fun appendHttpCookieAttribute(builder: StringBuilder?, name: String, value: String?) {
        if (value == null || builder == null)
            return
        builder.append("; ")
            .append(name)
            .append("=\"")
            .append(value)
            .append("\"")
    }

    /**
     * The keep-alive property is process-wide and is set only below the FROYO API level. The
     * return value says whether it was changed.
     */
    fun disableConnectionReuseIfNecessary(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false")
            return true
        }
        return false
    }
}
