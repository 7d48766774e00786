package mn.ho.nnpoker.activities.Login

import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.signUpNewUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginSignInTest {
    @Before
    fun setUp() {
        StubServer.start()
    }

    @Test
    fun signInLogsInAndOpensMain() {
        val name = signUpNewUser()
        loginToMain(name)

        assertEquals(name, App.loggedUser.getString("username"))
        assertEquals(name, App.storage.loadLoginUsername())
        assertTrue((App.bag.getData(AppKeys.k_game_option) as JSONObject).has("gp_room_ping_pong_seconds"))
    }
}
