/*
 * Robolectric tests of the reset password page against StubServer's server. A registered user's
 * address gets the resent toast and no field error, and an unknown address gets the unregistered
 * error on the email field. The form's own checks, and how the perform's reset_error maps error
 * codes to messages, are checked directly. The page and typing helpers come from
 * LoginSignInTest.kt.
 */
package mn.ho.nnpoker.activities.Login

import android.view.View
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.uniqueName
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.PlaceholderFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginResetTest {
    @Before
    fun setUp() {
        StubServer.start()
    }

    /**
     * This types the address and clicks reset, and a request goes out only when the form passes
     * its checks.
     */
    private fun View.reset(email: String) {
        type(R.id.et_email, email)
        findViewById<View>(R.id.btn_reset).performClick()
    }

    @Test
    fun resetSendsTheRequest() {
        val login = startLogin()
        val page = login.page(LoginPerformKeys.RESET_PASSWORD)
        // The test expects a newly signed up name followed by @localhost to count as a registered
        // address.
        page.reset(signUpNewUser() + "@localhost")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(msg(R.string.msg_user_password_resent), ShadowToast.getTextOfLatestToast())
        assertNull(page.error(R.id.et_email))

        page.reset(uniqueName() + "@localhost")
        waitUntil { page.error(R.id.et_email) != null }
        assertEquals(msg(R.string.msg_user_un_registered), page.error(R.id.et_email))
        // After the failed request, the pager is visible again.
        assertEquals(View.VISIBLE, login.viewPager.visibility)
    }

    @Test
    fun formChecksAndErrorCodesShowTheirMessages() {
        val page = startLogin().page(LoginPerformKeys.RESET_PASSWORD)
        page.reset("")
        assertEquals(msg(R.string.msg_enter_required_email), page.error(R.id.et_email))
        page.reset("nobody.localhost")
        assertEquals(msg(R.string.msg_invalid_email), page.error(R.id.et_email))

        // reset_error is called directly with hand-built replies. An unknown code is shown as it
        // is, invalid_email maps to its message, and a null reply falls back to the
        // enter-correct-info message.
        val perform = PlaceholderFragment.PerformsMap!![LoginPerformKeys.RESET_PASSWORD] as LoginResetPerform
        perform.reset_error(JSONObject().put("error", "mail_down"))
        assertEquals("mail_down", page.error(R.id.et_email))
        perform.reset_error(JSONObject().put("error", "invalid_email"))
        assertEquals(msg(R.string.msg_invalid_email), page.error(R.id.et_email))
        perform.reset_error(null)
        assertEquals(msg(R.string.msg_enter_correct_info), page.error(R.id.et_email))
    }
}
