/*
 * Drives HttpAsyncTask against a local HTTPS server that echoes requests, returns fixed bodies or
 * answers with the status code named in its path. The tests cover how each method sends its
 * parameters, how relative urls go to the stub API host, how HTML, empty, broken and error replies
 * are turned into a JSON reply and a task error, and how cookies set by a reply are kept in the
 * app's cookie store and sent back. Each call waits on a ReplyKeeper until the listener gets its
 * reply.
 */
package mn.ho.system.net

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import mn.ho.nnpoker.App
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A server on a free port: HTTPS with the stand-in's certificate, or HTTP. */
fun localServer(https: Boolean, handler: (HttpExchange) -> Unit): HttpServer {
    // Port 0 lets the system pick a free port, and the caller reads it from the server's address.
    val server = if (!https) HttpServer.create(InetSocketAddress("localhost", 0), 0) else
        HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // The key file's armour lines are stripped, and the rest is MIME-decoded into the DER
            // bytes of a PKCS8 private key.
            val der = Base64.getMimeDecoder().decode(File("stubs/key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))
            val cert = File("stubs/cert.pem").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            // An empty in-memory PKCS12 store holds the key under one alias with its certificate
            // chain; the password is used only between this store and the key manager.
            val keys = KeyStore.getInstance("PKCS12").apply { load(null, null)
                setKeyEntry("k", KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)), "pw".toCharArray(), arrayOf(cert)) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "pw".toCharArray()) }
            // As the server side, the TLS context needs only key managers, so no trust managers
            // are passed.
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        }
    // Every exchange is closed even when the handler throws, so a client never waits on an open
    // reply.
    server.createContext("/") { ex -> try { handler(ex) } finally { ex.close() } }
    server.start()
    return server
}

/**
 * Adds the content type, if there is one, and any extra headers, then sends the status and the
 * body.
 */
fun HttpExchange.reply(code: Int, type: String?, body: String, vararg headers: Pair<String, String>) {
    type?.let { responseHeaders.add("Content-Type", it) }
    headers.forEach { responseHeaders.add(it.first, it.second) }
    val bytes = body.toByteArray()
    // In the HttpServer API, a length of -1 means the reply has no body; otherwise the exact byte
    // count is sent.
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}

@RunWith(RobolectricTestRunner::class)
class HttpAsyncTaskTest {
    /**
     * Each test instance starts its own server, which is stopped after the test.
     */
    private val server = localServer(true) { ex ->
        val echo = "${ex.requestMethod} ${ex.requestURI.rawQuery} ${ex.requestBody.readBytes().decodeToString()}"
        when (ex.requestURI.path) {
            "/echo" -> ex.reply(200, "application/json; charset=utf-8", JSONObject().put("echo", echo)
                .put("cookie", ex.requestHeaders.getFirst("Cookie")).toString())
            "/html" -> ex.reply(200, "text/html", "<p>maintenance</p>")
            "/empty" -> ex.reply(200, "text/html", "")
            "/nocontent" -> ex.reply(204, null, "")
            "/broken" -> ex.reply(200, "application/json", "{not json")
            "/setcookie" -> ex.reply(200, "application/json", "{}", "Set-Cookie" to "probe=v1; Path=/")
            else -> ex.reply(ex.requestURI.path.drop(1).toInt(), "application/json", "{\"success\":false}")
        }
    }
    private val base = "https://localhost:${server.address.port}"

    @After
    fun tearDown() = server.stop(0)

    /**
     * Runs one task with the given url and parameters and waits for the reply; the task is
     * returned so its url and error can be checked.
     */
    private fun run(method: HttpMethods, url: String, params: HttpParameters? = null): Pair<JSONObject?, HttpAsyncTask> {
        val keeper = ReplyKeeper()
        val task = HttpAsyncTask(method).apply { setUrlPart(url); setParamArray(params); setOnHttpTaskListener(keeper) }
        task.execute()
        return keeper.await() to task
    }

    @Test
    fun sendsEachMethodWithItsParameters() {
        val params = HttpParameters().apply { add("a", 1); add("b", "x y") }
        val echo = { m: HttpMethods, url: String -> run(m, url, params).first!!.getString("echo") }
        // A GET to a full url keeps its own query and sends no body.
        assertEquals("GET q=1 ", echo(HttpMethods.GET, "$base/echo?q=1"))
        // POST and PUT send the parameters as a form body, with no query.
        assertEquals("POST null a=1&b=x+y", echo(HttpMethods.POST, "$base/echo"))
        assertEquals("PUT null a=1&b=x+y", echo(HttpMethods.PUT, "$base/echo"))
        // DELETE sends neither a query nor a body here.
        assertEquals("DELETE null ", echo(HttpMethods.DELETE, "$base/echo"))

        // A relative url part goes to the API host, GET parameters in the query.
        StubServer.start()
        // A relative url part goes to the API host, with the GET parameters form-encoded in the
        // query.
        val (peek, task) = run(HttpMethods.GET, "auth/login", params)
        assertEquals("https://localhost:8443/api/auth/login?a=1&b=x+y", task.currentUrl)
        // The reply carries the HTTP status under the StatusCode key.
        assertEquals(true to 200, peek!!.getBoolean("success") to peek.getInt(HttpPassKeys.StatusCode))
    }

    @Test
    fun repliesAreReadAsJsonHtmlEmptyOrError() {
        val (html, htmlTask) = run(HttpMethods.GET, "$base/html")
        // An HTML reply is not an error, and its success flag is false.
        assertFalse(htmlTask.hasError() || html!!.getBoolean(HttpPassKeys.isSUCCESS))
        // The HTML body is flagged and passed on as the message.
        assertEquals(true to "<p>maintenance</p>", html!!.getBoolean(HttpPassKeys.isHTML) to html.getString(HttpPassKeys.MESSAGE))
        // An empty body and a body that is not valid JSON each get their own message.
        assertEquals("Empty response!", run(HttpMethods.GET, "$base/empty").first!!.getString(HttpPassKeys.MESSAGE))
        assertEquals("Invalid response!", run(HttpMethods.GET, "$base/broken").first!!.getString(HttpPassKeys.MESSAGE))
        val (none204, task204) = run(HttpMethods.GET, "$base/nocontent")
        // A 204 with no body is treated as an empty reply, not as an error.
        assertEquals(204 to "Empty response!", none204!!.getInt(HttpPassKeys.StatusCode) to none204.getString(HttpPassKeys.MESSAGE))
        assertFalse(task204.hasError())

        // Each error status sets the task's error message, and 500 sets none; the status code
        // still reaches the reply in every case.
        for ((code, message) in listOf(400 to "400 Bad Request!", 401 to "401 Unauthorized!", 404 to "404 Api Not Found!", 500 to null)) {
            val (reply, task) = run(HttpMethods.GET, "$base/$code")
            assertEquals(code to message, reply!!.getInt(HttpPassKeys.StatusCode) to task.error?.message)
        }
        // No server listening: the failure is the task's error and the listener gets no reply.
        val (none, deadTask) = run(HttpMethods.GET, "https://localhost:1/echo")
        assertTrue(none == null && deadTask.hasError())
    }

    @Test
    fun keepsTheCookieThatAReplySetsAndSendsItBack() {
        // The store's current cookies are kept, so the test can put them back afterwards.
        val saved = App.localCookieStore.cookies
        try {
            run(HttpMethods.POST, "$base/setcookie")
            // The Set-Cookie header of the reply lands in the app's cookie store.
            assertTrue(App.localCookieStore.cookies.any { it.name == "probe" && it.value == "v1" })
            // The next request to the same host sends the cookie back in its Cookie header.
            assertTrue(run(HttpMethods.GET, "$base/echo").first!!.getString("cookie").contains("probe=v1"))
        } finally {
            // The store is cleared and refilled even if an assertion fails, so other tests see
            // their own cookies.
            App.localCookieStore.clear()
            saved.forEach { App.localCookieStore.addCookie(it) }
        }
    }
}
