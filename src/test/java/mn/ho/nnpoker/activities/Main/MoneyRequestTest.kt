/*
 * Tests the income and expense request dialogs that MainActivity opens for a fresh user starting
 * at 100,000. Each dialog posts through DataService to StubServer. The tests compare three
 * amounts: the header, the local amount in App.bag, and the server amount read back by
 * serverAmount(). A successful request stores a future stamp under saved_request_date in shared
 * preferences, and MainActivity.compareTime uses it to refuse a new request for five minutes.
 * savedStamp and stamp() read and build such stamps, so that the wait can be checked and set.
 */
package mn.ho.nnpoker.activities.Main

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.models.TransparentDialog
import mn.ho.nnpoker.services.DataService
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MoneyRequestTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // Every test starts logged in on the main screen, waiting for the 100,000 start so later
        // amounts have a known base.
        main = loginToMain(signUpNewUser()).setup().get()
        waitUntil { main.text(R.id.tvUserAmount) == "100,000" }
    }

    private fun openDialog(menu: Int): Dialog {
        main.findViewById<View>(menu).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** Fills the form and confirms; returns the toast it showed, if any. */
    private fun Dialog.confirm(acc: String, value: String, money: String? = null): String? {
        // Clearing the toasts first makes the return value belong to this confirm only. It is null
        // when the click showed no toast.
        ShadowToast.reset()
        findViewById<EditText>(R.id.et_request_accnumber).setText(acc)
        findViewById<EditText>(R.id.et_request_value).setText(value)
        // The expense dialog gets no money here, because its amount comes from its seek bar.
        if (money != null) findViewById<EditText>(R.id.et_request_money).setText(money)
        findViewById<View>(R.id.btn_yes).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Asks the server for the current amount and reads data[0].amount. The !! fails if no reply
     * arrived.
     */
    private fun serverAmount() = ReplyKeeper().also { DataService().getUserAmount(it) }.await()!!
        .getJSONArray("data").getJSONObject(0).getInt("amount")

    private val prefs get() = main.getSharedPreferences(main.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    /**
     * The setter uses commit(), so the write has finished before compareTime reads it.
     */
    private var savedStamp: String?
        get() = prefs.getString(main.getString(R.string.saved_request_date), null)
        set(v) { prefs.edit().putString(main.getString(R.string.saved_request_date), v).commit() }

    /**
     * Formats now plus the given minutes as yyyyMMddHHmmss and reads it as a Long. The fields run
     * from year down to second, so a larger number is a later time.
     */
    private fun stamp(minutes: Int) = SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }.time).toLong()

    /**
     * An income of 5000 to account 100000 closes the dialog and lifts both the header and the
     * server to 105,000. A progress dialog stays up, and no wait is stored yet.
     */
    @Test
    fun incomeRequestPostsTheMoneyAndStartsTheWait() {
        val dialog = openDialog(R.id.ivSetMoneyMenu)
        val banks = dialog.findViewById<Spinner>(R.id.spn_request_bank_id)
        assertEquals(listOf("Bank A", "Bank B"), (0 until banks.adapter.count).map { banks.adapter.getItem(it).toString() })
        dialog.confirm("100000", "deposit", "5000")
        assertFalse(dialog.isShowing)
        waitUntil { main.text(R.id.tvUserAmount) == "105,000" }
        assertTrue(main.supportFragmentManager.fragments.any { it is TransparentDialog })
        assertEquals(105000, serverAmount())
        assertNull(savedStamp)
        // The code's own Timer closes the progress dialog and stores the wait three seconds later.
        waitUntil(8000) { savedStamp != null && main.supportFragmentManager.fragments.none { it is TransparentDialog } }
        assertEquals(main.getString(R.string.sysmsg_request_saved_success), ShadowToast.getTextOfLatestToast())

        // With the stamp five minutes ahead, a second tap opens no dialog and only shows the wait
        // message.
        val shown = ShadowDialog.getShownDialogs().size
        main.findViewById<View>(R.id.ivSetMoneyMenu).performClick()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals(main.getString(R.string.sysmsg_send_request_after_while), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expenseSeekBarStepsByTheDividerAndLowersTheAmount() {
        val dialog = openDialog(R.id.ivGetMoneyMenu)
        val bar = dialog.findViewById<SeekBar>(R.id.sb_expense_money)
        // The bar runs from 0 to 100 and each step is 1000, so 7 steps fill the money field with
        // 7,000.
        assertEquals(100, bar.max)
        bar.progress = 7
        assertEquals("7,000", dialog.findViewById<EditText>(R.id.et_request_money).text.toString())
        dialog.confirm("100000", "cash out")
        assertFalse(dialog.isShowing)
        // The local amount drops to 93,000 (100,000 - 7,000) at once. The server is only polled
        // after that.
        assertEquals(93000, (App.bag.getData(AppKeys.k_game_amount) as JSONObject).getInt("amount"))
        assertEquals("93,000", main.text(R.id.tvUserAmount))
        waitUntil { serverAmount() == 93000 }
        // The code's own Timer closes the progress dialog and shows the success three seconds later.
        waitUntil(8000) { ShadowToast.showedToast(main.getString(R.string.sysmsg_request_saved_success)) }
        assertTrue(main.supportFragmentManager.fragments.none { it is TransparentDialog })
    }

    @Test
    fun aRefusedRequestClosesTheProgressAndSaysSo() {
        // Money spent elsewhere leaves the server less than the screen shows.
        val spent = JSONObject().put("user_id", App.loggedUser.getInt("id")).put("bank_id", 1).put("iotype_id", 2)
            .put("accnumber", 100000L).put("value", "v").put("money", 1000).put("description", "")
        // iotype_id 2 takes 1000 off the server, leaving 99,000 while the screen still shows
        // 100,000.
        ReplyKeeper().also { DataService().postGameRequest(spent, it) }.await()
        val dialog = openDialog(R.id.ivGetMoneyMenu)
        // 100 steps ask for the full 100,000, which is more than the server's 99,000. The request
        // is refused and the server amount stays at 99000.
        dialog.findViewById<SeekBar>(R.id.sb_expense_money).progress = 100
        dialog.confirm("100000", "cash out")
        waitUntil { ShadowToast.showedToast(main.getString(R.string.sysmsg_error_occur)) }
        assertTrue(main.supportFragmentManager.fragments.none { it is TransparentDialog })
        assertEquals(99000, serverAmount())
    }

    /**
     * Each failed check shows a toast and keeps the dialog open. The cases are an empty value, a
     * five-digit account (99999), an empty account, and 999 against the income minimum of 1000.
     */
    @Test
    fun requestDialogChecksEachField() {
        var dialog = openDialog(R.id.ivSetMoneyMenu)
        assertEquals(main.getString(R.string.msg_enter_correct_request_value), dialog.confirm("100000", "", "5000"))
        assertEquals(main.getString(R.string.msg_enter_correct_request_accnumber), dialog.confirm("99999", "v", "5000"))
        assertEquals(main.getString(R.string.msg_enter_correct_request_accnumber), dialog.confirm("", "v", "5000"))
        assertEquals(String.format(main.getString(R.string.format_income_money_min), 1000), dialog.confirm("100000", "v", "999"))
        assertTrue(dialog.isShowing)
        dialog.dismiss()

        dialog = openDialog(R.id.ivGetMoneyMenu)
        // The expense dialog, confirmed with its bar still at 0, asks for a price.
        assertEquals(main.getString(R.string.msg_enter_correct_price), dialog.confirm("100000", "v"))
        dialog.dismiss()

        // With nothing selected in the spinner, an amount at the minimum passes its check and the bank is asked for.
        dialog = openDialog(R.id.ivSetMoneyMenu)
        val banks = dialog.findViewById<Spinner>(R.id.spn_request_bank_id)
        banks.onItemSelectedListener!!.onNothingSelected(banks)
        assertEquals(main.getString(R.string.msg_select_required_field_bank), dialog.confirm("100000", "v", "1000"))
        assertTrue(dialog.isShowing)
        // None of these checks let a request reach the server.
        assertEquals(100000, serverAmount())
    }

    /**
     * compareTime(false) only reports whether a request may be made. compareTime(true) also stores
     * now plus 5 minutes when one may. With a future stamp both calls return false and nothing is
     * rewritten. With a past stamp the check passes, and only the saving call replaces the stamp.
     */
    @Test
    fun compareTimeKeepsTheFiveMinuteWait() {
        assertTrue(main.compareTime(false))
        assertNull(savedStamp)
        assertTrue(main.compareTime(true))
        // Taking 100 off the number takes one off its minute digits, for example ...1205xx becomes
        // ...1204xx. This allows for the clock passing a minute between the save and the check.
        assertTrue(savedStamp!!.toLong() in stamp(5) - 100..stamp(5))
        assertFalse(main.compareTime(false))
        assertFalse(main.compareTime(true))

        val past = stamp(-1).toString()
        savedStamp = past
        assertTrue(main.compareTime(false))
        assertEquals(past, savedStamp)
        assertTrue(main.compareTime(true))
        assertTrue(savedStamp!!.toLong() in stamp(5) - 100..stamp(5))
    }
}
