/*
 * Runs each auth service call against the stub server through a helper that waits for one reply
 * and also catches the task's error. Starting from the peek calls, the test signs up a user, logs
 * in, reads the user's info, changes the password, logs in again and logs out. After logout, the
 * info call is refused.
 */
package mn.ho.nnpoker.services

import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.signUpNewUser
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.OnHttpTaskListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    private val auth = AuthService()

    /**
     * The stub server is started before each test.
     */
    @Before
    fun setUp() = StubServer.start()

    /** One call's reply and its task's error. */
    private fun call(send: (OnHttpTaskListener) -> Unit): Pair<JSONObject?, String?> {
        // The keeper handles the listener calls; only OnTaskStarted is overridden, so the task is
        // captured and its error can be read once the reply has come.
        val keeper = ReplyKeeper()
        var task: AsyncTaskInterface? = null
        send(object : OnHttpTaskListener by keeper { override fun OnTaskStarted(asyncTask: AsyncTaskInterface) { task = asyncTask } })
        return keeper.await() to task!!.error?.message
    }

    @Test
    fun peeksLoginByEmailInfoChangeAndLogout() {
        // The three peeks each get a reply with success true.
        for (peek in listOf<(OnHttpTaskListener) -> Unit>({ auth.LoginPeek("", "", it) }, auth::ResetPasswordPeek, auth::SignupPeek))
            assertTrue(call(peek).first!!.getBoolean("success"))

        val name = signUpNewUser()
        // The login uses the new user's name at localhost as the email, and the password set at
        // sign-up.
        val login = call { auth.FB_Login("$name@localhost", "secret1", it) }.first!!
        val id = login.getJSONObject("data").getJSONObject("user").getInt("id")
        assertEquals(name, login.getJSONObject("data").getJSONObject("user").getString("username"))
        // A wrong password gets a reply with the error code incorrect_password, not a failed call.
        assertEquals("incorrect_password", call { auth.FB_Login("$name@localhost", "wrong1", it) }.first!!.getString("error"))

        assertEquals(name, call { auth.Info(id, it) }.first!!.getJSONObject("data").getString("username"))
        // Changing the password touches one row, and the new password then works.
        assertEquals(1, call { auth.Change(id, "secret2", it) }.first!!.getJSONObject("data").getInt("affectedRows"))
        assertTrue(call { auth.FB_Login("$name@localhost", "secret2", it) }.first!!.getBoolean("success"))

        assertTrue(call { auth.Logout(id, it) }.first!!.getBoolean("success"))
        // After logout, the same id is refused in the reply, and the task's error carries the 401
        // message.
        val (after, error) = call { auth.Info(id, it) }
        assertEquals("invalid_user", after!!.getString("error"))
        assertEquals("401 Unauthorized!", error)
    }
}
