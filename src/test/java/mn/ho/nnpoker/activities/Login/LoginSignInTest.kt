/*
 * Robolectric tests of the sign in page, plus small helpers that the other login tests share. The
 * tests sign in against StubServer's server and check that main starts, the launcher finishes, and
 * the logged user, saved form and prepared game data are kept. They also check the form checks,
 * the mapping of error codes to field errors, and the clear menu's effect on fields and storage.
 * The last test checks how fetchPreparedData spreads the server's arrays into App.bag and stops on
 * the version it is given.
 */
package mn.ho.nnpoker.activities.Login

import android.os.Looper
import android.view.View
import android.widget.EditText
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Main.MainActivity
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.uniqueName
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.core.PlaceholderFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Each call builds and sets up a new launcher.
 */
fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

/** Shows the page of the key (LoginPerformKeys) and returns its view. */
fun LoginActivity.page(key: Int): View {
    // The position is the key minus one, so this assumes the keys are numbered from 1 in pager
    // order; for example, key 3 goes to position 2.
    viewPager.currentItem = key - 1
    // Idling lets the pager attach the chosen page's fragment before it is looked up.
    shadowOf(Looper.getMainLooper()).idle()
    // The fragment is found by the key stored in its arguments, not by its position, and first
    // throws if no fragment has that key.
    return supportFragmentManager.fragments.first { it.arguments!!.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY) == key }.view!!
}

fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun View.text(id: Int) = findViewById<EditText>(id).text.toString()
/**
 * This is null when the field shows no error.
 */
fun View.error(id: Int) = findViewById<EditText>(id).error?.toString()
fun msg(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
/**
 * This takes the next started activity off the queue, so a second call sees the one after it.
 */
fun LoginActivity.started() = shadowOf(this).nextStartedActivity?.component?.className

@RunWith(RobolectricTestRunner::class)
class LoginSignInTest {
    @Before
    fun setUp() {
        StubServer.start()
    }

    /**
     * This fills both fields and clicks login, and the page decides whether a request goes out.
     */
    private fun View.signIn(name: String, password: String) {
        type(R.id.et_username, name)
        type(R.id.et_password, password)
        findViewById<View>(R.id.btn_login).performClick()
    }

    @Test
    fun signInLogsInAndOpensMain() {
        val name = signUpNewUser()
        val login = startLogin()
        login.page(LoginPerformKeys.SIGN_IN).signIn(name, "secret1")
        // The reply and the prepared data come from the server, so the start of main marks that
        // the sign in has finished.
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, login.started())
        // The launcher finishes itself after it starts main.
        assertTrue(login.isFinishing)
        assertEquals(name, App.loggedUser.getString("username"))
        assertEquals(name, App.storage.loadLoginUsername())
        // A successful sign in saves both fields of the form.
        assertEquals("secret1", App.storage.loadLoginPassword())
        // SocketClass logs only a failure; the stand-in that StubServer starts logs the message's
        // arrival (a server that already listened keeps its own log).
        assertTrue(ShadowLog.getLogsForTag("SocketClass").isEmpty())
        val logs = listOf(File("target/stub-server.log")).filter { it.exists() }
        // The pattern expects exactly ten digits after random=. With no log file, this check is
        // skipped.
        if (logs.isNotEmpty()) waitUntil { logs.any { Regex("gsocket: username=$name random=\\d{10}\\b").containsMatchIn(it.readText()) } }
        // These are the values the server's prepared data holds for a new user.
        assertEquals(100000, (App.bag.getData(AppKeys.k_game_amount) as JSONObject).getInt("amount"))
        assertEquals(1, (App.bag.getData(AppKeys.k_game_action) as JSONObject).getInt("Fold"))
        assertEquals("5", (App.bag.getData(AppKeys.k_game_option) as JSONObject).getString("gp_room_ping_pong_seconds"))
    }

    @Test
    fun invalidFormShowsItsErrorAndSendsNothing() {
        val login = startLogin()
        val page = login.page(LoginPerformKeys.SIGN_IN)
        // An empty name fails the name check, and then a five-character password fails the
        // password check while the name check passes.
        page.signIn("", "secret1")
        assertEquals(msg(R.string.msg_invalid_username), page.error(R.id.et_username))
        page.signIn("someone", "12345")
        assertNull(page.error(R.id.et_username))
        assertEquals(msg(R.string.msg_invalid_password), page.error(R.id.et_password))
        // The form is saved, and the progress bar shown, only when a request goes.
        assertEquals("", App.storage.loadLoginUsername())
        assertEquals(View.GONE, login.progressBar.visibility)
    }

    @Test
    fun errorCodesShowTheirMessages() {
        val name = signUpNewUser()
        val login = startLogin()
        val page = login.page(LoginPerformKeys.SIGN_IN)
        fun failsWith(user: String, password: String, field: Int): String? {
            page.signIn(user, password)
            waitUntil { page.error(field) != null }
            return page.error(field)
        }
        // A wrong password marks the password field, and an unknown name marks the name field.
        assertEquals(msg(R.string.msg_invalid_password), failsWith(name, "wrong1", R.id.et_password))
        assertEquals(msg(R.string.msg_invalid_username), failsWith(uniqueName(), "secret1", R.id.et_username))
        // After the failed requests, the pager is shown again.
        assertEquals(View.VISIBLE, login.viewPager.visibility)

        val perform = PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_IN] as LoginSignInPerform
        // login_error is called directly with hand-built replies. invalid_user has its own
        // message, while a reply with no error and a null reply both fall back to
        // enter-correct-info. An unknown code is shown as it is.
        perform.login_error(JSONObject().put("error", "invalid_user"))
        assertEquals(msg(R.string.msg_invalid_user), page.error(R.id.et_username))
        perform.login_error(JSONObject())
        assertEquals(msg(R.string.msg_enter_correct_info), page.error(R.id.et_username))
        perform.login_error(JSONObject().put("error", "banned"))
        assertEquals("banned", page.error(R.id.et_username))
        perform.login_error(null)
        assertEquals(msg(R.string.msg_enter_correct_info), page.error(R.id.et_username))
    }

    @Test
    fun clearMenuClearsFieldsAndStorage() {
        // A saved form fills the fields when the page is created.
        App.storage.saveLoginForm("someone", "secret1")
        var page = startLogin().page(LoginPerformKeys.SIGN_IN)
        assertEquals("someone", page.text(R.id.et_username))
        assertEquals("secret1", page.text(R.id.et_password))
        fun clear(item: Int) {
            page.findViewById<View>(R.id.btn_clear).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            // The popup's listener is called directly with the chosen item, as a tap would do.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }

        // Clearing the password empties only that field and its stored copy, and the name stays.
        clear(R.id.clear_login_password)
        assertEquals("someone", page.text(R.id.et_username))
        assertEquals("", page.text(R.id.et_password))
        assertEquals("someone", App.storage.loadLoginUsername())
        assertEquals("", App.storage.loadLoginPassword())

        // A new launcher shows the name kept in storage, and clear_login then empties both the
        // name field and the stored name.
        page = startLogin().page(LoginPerformKeys.SIGN_IN)
        assertEquals("someone", page.text(R.id.et_username))
        clear(R.id.clear_login)
        assertEquals("", page.text(R.id.et_username))
        assertEquals("", App.storage.loadLoginUsername())
    }

    @Test
    fun preparedDataIsMappedAndAnOldVersionStays() {
        val login = startLogin()
        login.page(LoginPerformKeys.SIGN_IN)
        // There are seven arrays in the order the perform reads them: actions, bank, iotype,
        // options, room types, rooms and state.
        val sdata = JSONArray("""[[{"id":3,"name":"Fold"},{"id":5,"name":"Call"}], ["b"], ["i"],
            [{"name":"game_client_android_version","value":"1.0beta38"},{"name":"x"}], ["rt"], ["r"], ["s"]]""")
        val udata = JSONArray("""[{"amount":7}]""")
        (PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_IN] as LoginSignInPerform).fetchPreparedData(sdata, udata)

        // The first element of udata is stored as the same object as the amount.
        assertSame(udata.get(0), App.bag.getData(AppKeys.k_game_amount))
        // Indexes 1, 2, 4, 5 and 6 are stored as the same objects. Index 3 is skipped because the
        // options are rebuilt as a map.
        listOf(AppKeys.k_game_bank, AppKeys.k_game_iotype, null, AppKeys.k_game_roomtype, AppKeys.k_game_room, AppKeys.k_game_state)
            .forEachIndexed { i, key -> if (key != null) assertSame(sdata.get(i + 1), App.bag.getData(key)) }
        // Options become a map from name to value, and an entry with no value gets an empty
        // string, as x shows.
        assertEquals("""{"game_client_android_version":"1.0beta38","x":""}""", App.bag.getData(AppKeys.k_game_option).toString())
        assertEquals("""{"Fold":3,"Call":5}""", App.bag.getData(AppKeys.k_game_action).toString())
        // Actions are stored both ways: name to id, and id as a string key to name.
        assertEquals("""{"3":"Fold","5":"Call"}""", App.bag.getData(AppKeys.k_game_action_byid).toString())

        // With this version the perform asks for an update. The toast ends with the server's
        // version after an arrow, main is not started, and the launcher stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(msg(R.string.sysmsg_please_update_software)))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-> 1.0beta38."))
        assertNull(login.started())
        assertFalse(login.isFinishing)

        // Options without the version also ask for the update.
        sdata.put(3, JSONArray())
        (PlaceholderFragment.PerformsMap!![LoginPerformKeys.SIGN_IN] as LoginSignInPerform).fetchPreparedData(sdata, udata)
        // The version in the toast is then empty, which gives "-> .".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("-> ."))
        assertNull(login.started())
    }
}
