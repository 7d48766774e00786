/*
 * Runs the sign-up page of the login screen under Robolectric against StubServer, which each test
 * starts first. A good sign-up must show a toast, move the pager back to the sign-in page with the
 * same name and password filled in, and start MainActivity with App.loggedUser set. Local form
 * checks and server error codes must each put their own message on their own field. The error-code
 * cases read the LoginSignUpPerform from PlaceholderFragment.PerformsMap once the sign-up page is
 * open, and call signup_error on it directly.
 */
package mn.ho.nnpoker.activities.Login

import android.view.View
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Main.MainActivity
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.uniqueName
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.PlaceholderFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginSignUpTest {
    @Before
    fun setUp() {
        StubServer.start()
    }

    /**
     * Fills the three sign-up fields and presses the button. confirm defaults to the password, so
     * only the mismatch case passes a third value.
     */
    private fun View.signUp(name: String, password: String, confirm: String = password) {
        type(R.id.et_username, name)
        type(R.id.et_password, password)
        type(R.id.et_password_confirm, confirm)
        findViewById<View>(R.id.btn_signup).performClick()
    }

    /**
     * Signs up a fresh name, then waits until the login activity has queued an activity start.
     * peekNextStartedActivity leaves that intent queued, so the started() check below can still
     * read it.
     */
    @Test
    fun signUpGoesBackToSignInAndLogsIn() {
        val name = uniqueName()
        val login = startLogin()
        login.page(LoginPerformKeys.SIGN_UP).signUp(name, "secret2")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(msg(R.string.msg_user_registered), ShadowToast.getTextOfLatestToast())
        // Item 0 of the pager is the sign-in page. It must hold exactly the name and password
        // typed on the sign-up page.
        assertEquals(0, login.viewPager.currentItem)
        val signIn = login.page(LoginPerformKeys.SIGN_IN)
        assertEquals(name, signIn.text(R.id.et_username))
        assertEquals("secret2", signIn.text(R.id.et_password))
        assertEquals(MainActivity::class.java.name, login.started())
        assertEquals(name, App.loggedUser.getString("username"))
    }

    /**
     * Each triple holds the form (name, password, optional confirm), the field that must carry the
     * error, and the message. All cases run one after another on the same page, and each checks
     * only its own field.
     */
    @Test
    fun formChecksShowTheirMessages() {
        val page = startLogin().page(LoginPerformKeys.SIGN_UP)
        for ((form, field, message) in listOf(
            Triple(listOf("", "secret1"), R.id.et_username, R.string.msg_enter_required_username),
            Triple(listOf("ab cde", "secret1"), R.id.et_username, R.string.msg_enter_username_have_space),
            Triple(listOf("abcd", "secret1"), R.id.et_username, R.string.msg_enter_username_length_too_short),
            Triple(listOf("abcde", "12345"), R.id.et_password, R.string.msg_invalid_password),
            Triple(listOf("abcde", "secret1", "secret2"), R.id.et_password_confirm, R.string.msg_enter_correct_confirm_password))) {
            // getOrElse(2) repeats the password when no confirm is given. The assertion message
            // names the failing case: abcd (4 letters) trips the length check, while abcde (5)
            // gets past it in the password cases.
            page.signUp(form[0], form[1], form.getOrElse(2) { form[1] })
            assertEquals(form.toString(), msg(message), page.error(field))
        }
    }

    /**
     * The first half goes through the server. signUpNewUser registers a name, and signing that
     * name up again must put msg_enter_un_registered_username on the name field once the reply
     * arrives.
     */
    @Test
    fun errorCodesShowTheirMessages() {
        val taken = signUpNewUser()
        val page = startLogin().page(LoginPerformKeys.SIGN_UP)
        page.signUp(taken, "secret1")
        waitUntil { page.error(R.id.et_username) != null }
        assertEquals(msg(R.string.msg_enter_un_registered_username), page.error(R.id.et_username))

        // The cast and the !! fail at once if no LoginSignUpPerform is registered under the
        // sign-up key.
        val perform = PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_UP] as LoginSignUpPerform
        perform.signup_error(JSONObject().put("error", "invalid_password"))
        assertEquals(msg(R.string.msg_invalid_password), page.error(R.id.et_password))
        perform.signup_error(JSONObject().put("error", "invalid_user"))
        assertEquals(msg(R.string.msg_invalid_user), page.error(R.id.et_username))
        // A reply without an error code falls back to msg_enter_correct_info, and so does a null
        // reply. An unknown code such as email_already_exists is shown as the raw code.
        perform.signup_error(JSONObject())
        assertEquals(msg(R.string.msg_enter_correct_info), page.error(R.id.et_username))
        perform.signup_error(JSONObject().put("error", "email_already_exists"))
        assertEquals("email_already_exists", page.error(R.id.et_username))
        perform.signup_error(null)
        assertEquals(msg(R.string.msg_enter_correct_info), page.error(R.id.et_username))
    }
}
