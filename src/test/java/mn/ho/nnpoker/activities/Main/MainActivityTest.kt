/*
 * Holds the main-screen test and two helpers that the other Main-package tests also call.
 * addIncome puts money on the current user's server account. checkAmountReload uses it to show
 * that the header amount changes only after a tap. The main test follows one logged-in user
 * through the started service, the music, every menu entry and both answers of the exit dialog. A
 * SecurityManager traps System.exit so that the yes answer can be observed.
 */
package mn.ho.nnpoker.activities.Main

import android.app.Activity
import android.view.View
import android.widget.TextView
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Account.ProfileActivity
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.activities.Rooms.RoomListActivity
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.services.DataService
import mn.ho.nnpoker.services.OnClearFromRecentService
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.security.Permission

/** Adds money to the logged-in user's account on the stand-in, as an income request does. */
fun addIncome(money: Int) {
    // iotype_id 1 raises the balance. MoneyRequestTest posts the same request with iotype_id 2 and
    // sees the server amount fall by the money instead.
    val args = JSONObject().put("user_id", App.loggedUser.getInt("id")).put("bank_id", 1).put("iotype_id", 1)
        .put("accnumber", 100000L).put("value", "test").put("money", money).put("description", "test")
    // The ReplyKeeper is passed as the callback, and await() waits for the reply. A missing reply
    // fails on the !!, and a refused one fails the success check.
    assertTrue(ReplyKeeper().also { DataService().postGameRequest(args, it) }.await()!!.optBoolean("success"))
}

/** Taps the header amount after the stand-in's amount changed: the download icon shows, then the new amount with the money icon. */
fun checkAmountReload(screen: Activity) {
    val amount = screen.findViewById<TextView>(R.id.tvUserAmount)
    // New users start at 100,000, shown with a grouping separator. Waiting for it also lets the
    // first amount load finish before the server value changes.
    waitUntil { amount.text == "100,000" }
    addIncome(2000)
    amount.performClick()
    // This is checked straight after the click, before any wait. The download icon marks a reload
    // still in flight.
    assertEquals(R.mipmap.ic_action_download, shadowOf(amount.compoundDrawables[0]).createdFromResId)
    // 102,000 is the 100,000 start plus the 2000 just added.
    waitUntil { amount.text == "102,000" }
    assertEquals(R.mipmap.desk_money, shadowOf(amount.compoundDrawables[0]).createdFromResId)
}

/**
 * Reads a TextView's text by id, for the tests of this package. It throws if the id is not found
 * or the view is not a TextView.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Carries the status passed to System.exit out of the SecurityManager as an exception, so the
    // exit does not end the test JVM.
    private class ExitTrapped(val status: Int) : SecurityException()

    @Before
    fun setUp() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @Test
    fun mainMenuShowsTheUserPlaysMusicAndLeadsToEachScreen() {
        val name = signUpNewUser()
        val main = loginToMain(name).setup().get()
        val shadow = shadowOf(main)
        // OnClearFromRecentService must be the first service MainActivity starts.
        assertEquals(OnClearFromRecentService::class.java.name, shadow.nextStartedService.component!!.className)
        assertEquals(name, main.text(R.id.tvUsername))
        assertEquals("$name@localhost", main.text(R.id.tvDescr))
        // The music is the last player in GameHelper.looperSoundList. It must reach STARTED and
        // loop.
        val player = GameHelper.looperSoundList.last()
        waitUntil { shadowOf(player).state == ShadowMediaPlayer.State.STARTED }
        assertTrue(player.isLooping)
        checkAmountReload(main)

        // nextStartedActivity removes each intent it returns, so every click is checked only
        // against the activity it started.
        for ((id, screen) in listOf(R.id.ivRoomsMenu to RoomListActivity::class.java, R.id.ivFeedsMenu to FeedsActivity::class.java,
                R.id.ivAvatarButton to ProfileActivity::class.java, R.id.ivSettingsButton to SettingsActivity::class.java)) {
            main.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadow.nextStartedActivity.component!!.className)
        }
        for ((id, title) in listOf(R.id.ivSetMoneyMenu to R.string.txt_request_income, R.id.ivGetMoneyMenu to R.string.txt_request_expense)) {
            main.findViewById<View>(id).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(main.getString(title), dialog.findViewById<TextView>(R.id.tvDialogTitle).text.toString())
            dialog.dismiss()
        }

        // A no on the exit dialog must close the dialog and keep the activity alive. The second
        // back press opens a new dialog for the yes case.
        main.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        exit.findViewById<View>(R.id.btn_no).performClick()
        assertFalse(exit.isShowing)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        // checkPermission is emptied so that installing this manager, and removing it again in
        // finally, are both allowed. checkExit throws ExitTrapped, which turns System.exit(0) into
        // a caught exception.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) = throw ExitTrapped(status)
        })
        // status stays null if the yes button never calls System.exit, and that fails the 0 check
        // below. finally removes the manager even if the click throws something else.
        val status = try {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
            null
        } catch (e: ExitTrapped) {
            e.status
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
        assertTrue(main.isFinishing)
    }
}
