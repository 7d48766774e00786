/*
 * Drives HttpFileUploadTask against a local server that records each request's method,
 * Content-Type, body and Cookie header. It checks the multipart body that is sent, the JSON reply
 * passed to the listener, the null reply for a non-JSON answer, and cancellation mid-request. The
 * shared cookie store is saved first and restored afterwards.
 */
package mn.ho.system.net

import mn.ho.nnpoker.App
import mn.ho.nnpoker.ReplyKeeper
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class HttpFileUploadTaskTest {
    @Test
    fun uploadsAFileAsMultipartAndHandsOnTheReply() {
        var request = ""
        var cookie: String? = null
        val gate = CountDownLatch(1)
        val server = localServer(false) { ex ->
            if (ex.requestURI.path == "/slow") gate.await()
            request = ex.requestMethod + " " + ex.requestHeaders.getFirst("Content-Type") + "\n" + ex.requestBody.readBytes().decodeToString()
            cookie = ex.requestHeaders.getFirst("Cookie")
            if (ex.requestURI.path == "/upload") ex.reply(200, "application/json", "{\"success\":true,\"stored\":\"up.txt\"}")
            else ex.reply(200, "text/html", "<p>no</p>")
        }
        val file = File.createTempFile("upload", ".txt").apply { writeText("card data") }
        // Snapshot of the app-wide cookie store, put back in the finally block so the probe cookie
        // does not leak into other tests.
        val saved = App.localCookieStore.cookies
        App.localCookieStore.addCookie(BasicClientCookie("probe", "v1").apply { domain = "localhost"; path = "/" })
        try {
            // Each call builds, wires and starts a fresh task, then pairs it with the reply the
            // keeper hands back, so the task's error state can be checked as well.
            val upload = { path: String -> ReplyKeeper().let { keeper -> HttpFileUploadTask("").apply {
                setUrlPart("http://localhost:${server.address.port}/$path"); setFile(file); setOnHttpTaskListener(keeper); execute()
            } to keeper.await() } }
            assertEquals("up.txt", upload("upload").second!!.getString("stored"))
            assertTrue(request.startsWith("POST multipart/form-data;boundary=*****\n--*****\r\n"))
            assertTrue(request.contains("Content-Disposition: form-data; name=\"file\"; filename='${file.name}'\r\n\r\ncard data\r\n--*****--"))
            // The session cookies go along as name=value pairs.
            assertTrue(cookie!!.split("; ").contains("probe=v1"))

            // A reply that is no JSON reaches the listener as no reply, with the task's error.
            val (failed, reply) = upload("other")
            assertTrue(reply == null && failed.hasError())

            // Cancelled during the upload, it tells the listener so, with no reply.
            val keeper = ReplyKeeper()
            val slow = HttpFileUploadTask("").apply {
                setUrlPart("http://localhost:${server.address.port}/slow"); setFile(file); setOnHttpTaskListener(keeper); execute()
            }
            slow.cancel(true)
            // Frees the blocked handler only after the cancel, so the server can finish the
            // exchange and be stopped.
            gate.countDown()
            assertNull(keeper.await())
            assertTrue(keeper.cancelled)
        } finally {
            server.stop(0)
            App.localCookieStore.clear()
            saved.forEach { App.localCookieStore.addCookie(it) }
        }
    }
}
