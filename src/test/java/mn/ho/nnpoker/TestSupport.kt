package mn.ho.nnpoker

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import mn.ho.nnpoker.activities.Login.LoginActivity
import mn.ho.nnpoker.activities.Main.MainActivity
import mn.ho.nnpoker.services.AuthService
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.OnHttpTaskListener
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.Socket
import java.util.UUID

/**
 * Starts the stand-in server of stubs/ once for the test JVM, on the port of the app's
 * development host, and ends it with the JVM. A server already listening there is used as it is.
 */
object StubServer {
    const val PORT = 8443
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (listening()) return
        val builder = ProcessBuilder("node", "stubs/server.js")
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log"))
        builder.environment().putAll(mapOf("PORT" to "$PORT", "ROUND_PAUSE_MS" to "1500",
            "TURN_TIMEOUT_MS" to "20000", "HOUSE_DELAY_MS" to "100"))
        process = builder.start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val end = System.currentTimeMillis() + 20000
        while (!listening()) {
            if (System.currentTimeMillis() > end || process?.isAlive != true) fail("stand-in server did not start")
            Thread.sleep(100)
        }
    }

    private fun listening() = try { Socket("localhost", PORT).close(); true } catch (e: Exception) { false }
}

/** Runs the main looper until the condition holds; fails after the bound. */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A listener that keeps the reply of one HTTP task. */
class ReplyKeeper : OnHttpTaskListener {
    var result: JSONObject? = null
    var done = false
    var cancelled = false
    override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
    override fun OnTaskProgress(progress: Int?) {}
    override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
        this.result = result
        cancelled = isCancelled
        done = true
    }

    fun await(): JSONObject? {
        waitUntil { done }
        return result
    }
}

fun uniqueName(prefix: String = "user") = prefix + UUID.randomUUID().toString().replace("-", "").take(8)

/** Signs a new user up through AuthService; returns the name. The password is "secret1". */
fun signUpNewUser(prefix: String = "user"): String {
    val name = uniqueName(prefix)
    val reply = ReplyKeeper().also { AuthService().Signup(name, "secret1", it) }.await()
    if (reply?.optBoolean("success") != true) fail("sign-up failed: $reply")
    return name
}

/**
 * Logs in from the launcher, as a user does, and returns the started MainActivity's controller
 * (created, not yet resumed). App.loggedUser and App.bag then hold what the login left.
 */
fun loginToMain(username: String, password: String = "secret1"): ActivityController<MainActivity> {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    val page = login.viewPager.getChildAt(0)
    page.findViewById<EditText>(R.id.et_username).setText(username)
    page.findViewById<EditText>(R.id.et_password).setText(password)
    page.findViewById<Button>(R.id.btn_login).performClick()
    waitUntil { shadowOf(login).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity)
}
