/*
 * Drives NineTableActivity, the nine-seat poker table, in two ways. The first test goes all the
 * way from sign-up through the room list to a live room on StubServer. It sits the user, folds,
 * and watches the table return to the room list after the round. The other tests open room 1
 * through fedTable, which puts a RoomSocket in place of the bot's socket before the activity
 * starts. They then push server events with receive and play, and read what the table emitted
 * through sent and last. Card images are compared by pixels, and idle() advances the main looper's
 * clock, often with the Choreographer paused.
 */
package mn.ho.nnpoker.activities.Tables

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Rooms.RoomListActivity
import mn.ho.nnpoker.libraries.GameBot
import mn.ho.nnpoker.libraries.GameBotAbstract
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.helpers.ResourceHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Takes the room socket's place in the rule tests: keeps what the table sends, and hands the
 *  table's listeners the server's events. */
class RoomSocket : Socket(Manager(), "/room-1", Manager.Options()) {
    /**
     * Every emit the table makes, in order, as event name and payload.
     */
    val sent = ArrayList<Pair<String, JSONObject>>()
    var closed = false
    /**
     * connect opens nothing, and connected() stays true until disconnect() sets closed. The tests
     * read closed to see that the table let go of the room.
     */
    override fun connect() = this
    override fun connected() = !closed
    override fun disconnect(): Socket = apply { closed = true }
    /**
     * Keeps only the first argument, cast to JSONObject. An emit with no argument, or with another
     * type, throws.
     */
    override fun emit(event: String, vararg args: Any?): Emitter = apply { sent.add(event to args[0] as JSONObject) }
    /**
     * Calls the table's listeners for the event as the server would. A string starting with { is
     * parsed into a JSONObject first. Other values, such as "transport close", pass unchanged.
     */
    fun receive(event: String, arg: Any) = listeners(event).forEach { it.call(if (arg is String && arg.startsWith("{")) JSONObject(arg) else arg) }
    /**
     * Payload of the latest emit of the event. Throws NoSuchElementException if there was none.
     */
    fun last(event: String) = sent.last { it.first == event }.second
}

@GraphicsMode(GraphicsMode.Mode.NATIVE) // card images are told apart by their pixels
@Config(qualifiers = "w640dp-h360dp-land") // the manifest holds the table in landscape
@RunWith(RobolectricTestRunner::class)
class NineTableActivityTest {
    /**
     * Always the socket of the table fedTable built last.
     */
    private lateinit var socket: RoomSocket
    /**
     * Id of the logged-in user. It is 0 until fedTable first logs in, then reused by every table
     * in the same test.
     */
    private var me = 0

    @Before
    fun setUp() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    // ---- the table job through the launcher, the room list and the stand-in ----------------

    @Test
    fun joinSitPlayOneActionAndSeeTheRoundEnd() {
        val name = signUpNewUser()
        val main = loginToMain(name).setup().get()
        main.findViewById<View>(R.id.ivRoomsMenu).performClick()
        val rooms = Robolectric.buildActivity(RoomListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = rooms.findViewById<ListView>(R.id.roomListView)
        // Once the three rooms are bound, the row whose adapter item has id 3 is clicked, wherever
        // the list placed it.
        waitUntil { list.childCount == 3 }
        (0 until 3).map { list.getChildAt(it) }.first { (list.getItemAtPosition(list.getPositionForView(it)) as JSONObject).getInt("id") == 3 }.performClick()
        val table = Robolectric.buildActivity(NineTableActivity::class.java, shadowOf(rooms).nextStartedActivity).setup().get()
        val bot = table._Bot

        // The house player at server seat 8 must show the balance the bot holds for that seat.
        waitUntil { bot.gameMatchPlayers.has("8") }
        val house = table._Seats[8]
        assertEquals("House", text(house, R.id.seat_item_name))
        assertEquals(bot.gameMatchItems.getJSONObject("8").getInt("user_balance"), money(house, R.id.seat_item_balance))

        // free is the lowest of seats 0 to 7 that the bot's index array marks as empty. Clicking
        // its avatar and confirming the dialog sits the user there.
        val free = (0..7).first { !bot.gameMatchIndexes.getBoolean(it) }
        avatar(table._Seats[free]).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        // Paused, a running turn ring no longer moves the clock on by itself to the turn's end;
        // the waits step the clock so that frames still run.
        ShadowChoreographer.setPaused(true)
        // Steps the clock 20 ms per check, for up to 30 s, until the turn reaches the user's seat
        // and meLock is off.
        waitUntil(30000) { idle(0.02); bot.turnToIndex == free && !bot.meLock }
        // getVisibleIndexedSeat maps the server seat to the view that shows it, since the table
        // rotates seats for a seated user.
        val mine = bot.getVisibleIndexedSeat(free, table._Seats) as MySeatView
        assertEquals(name, text(mine, R.id.seat_item_name))
        // The user's first card must match one of the card_ faces, since its value comes from the
        // server's deal. The house's first card shows the back image.
        assertTrue(App.context.assets.list("images/cards")!!.any { it.startsWith("card_") && shows(card(mine, 1), "images/cards/$it") })
        assertTrue(shows(card(bot.getVisibleIndexedSeat(8, table._Seats) as MySeatView, 1), "images/cards/other_cards.png"))

        // With House in the room, leaving in mid-round waits for the round's end.
        table.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        val exitText = table.findViewById<View>(R.id.seat_btn).findViewById<View>(R.id.exit_text_default)
        // The exit text is shown and the activity is not finishing, so the exit is pending.
        assertEquals(listOf(View.VISIBLE, false), listOf(exitText.visibility, table.isFinishing))

        // After the fold the round must end with another seat as winner.
        table.findViewById<View>(R.id.btn_betstate_fold).performClick()
        waitUntil { idle(0.02); table._Round_Is_End }
        assertEquals("Fold", text(mine, R.id.seat_item_action))
        assertFalse(mine.seatIsWinner)
        assertTrue(table._Seats.any { it.seatIsWinner })
        // 4.9 s after the round end the table is still open. 0.2 s later it has started
        // RoomListActivity and is finishing, so the pending exit fires between the two.
        idle(4.9)
        assertFalse(table.isFinishing)
        idle(0.2)
        assertEquals(RoomListActivity::class.java.name, shadowOf(table).nextStartedActivity.component!!.className)
        assertTrue(table.isFinishing)
    }

    // ---- rules, fed with the server's events --------------------------------------------------

    /** Logs in (for the prepared data), and opens room 1 (50/100, required 1000) on a RoomSocket. */
    private fun fedTable(fillup: Int = 1, detected: String? = null): NineTableActivity {
        // Logs in once per test and keeps the id in me, so a second fedTable in the same test
        // reuses that user.
        if (me == 0) { loginToMain(signUpNewUser()); me = App.loggedUser.getInt("id") }
        // Room 1 is the first entry of the room list App.bag holds after login.
        val room = (App.bag.getData(AppKeys.k_game_room) as JSONArray).getJSONObject(0)
        val c = Robolectric.buildActivity(NineTableActivity::class.java,
            Intent(App.context, NineTableActivity::class.java).putExtra(ArgumentPassKeys.ARG_JSON_OBJECT, room.toString())).create()
        // A new socket for each table.
        socket = RoomSocket()
        // The private mSocket of GameBotAbstract is replaced after create() and before start().
        // The rest of the lifecycle and every emit then use the RoomSocket.
        GameBotAbstract::class.java.getDeclaredField("mSocket").apply { isAccessible = true }.set(c.get()._Bot, socket)
        val table = c.start().postCreate(null).resume().visible().get()
        // The default detected reply puts the user (match 9) at seat -1 in state 1 with the given
        // fillup. The refused-entry cases pass their own payload.
        socket.receive("detected", detected ?: """{"gmatch":${gmatch(9, me, -1, 1, 0, fillup)}}""")
        return table
    }

    /**
     * Builds a gmatch object as the server sends it. Match 9 is used for the user and match 3 for
     * the house throughout.
     */
    private fun gmatch(id: Int, user: Int, seat: Int, state: Int, balance: Int, fillup: Int = 1) =
        """{"id":$id,"user_id":$user,"room_id":1,"seat_index":$seat,"state_id":$state,"user_balance":$balance,"fillup":$fillup}"""
    private fun player(id: Int, name: String, avatar: String = "") = """{"id":$id,"username":"$name","customdata":"$avatar"}"""
    /**
     * Nine booleans, true for each taken seat. indexes(0, 8) is true at positions 0 and 8 only.
     */
    private fun indexes(vararg taken: Int) = JSONArray((0..8).map { it in taken }).toString()
    private fun play(json: String) = socket.receive("game_play", json)

    /** The house sits at 8; the user sits at 0 with [balance] and gets a round as small blind,
     *  with cards Ah and 7c, and the turn. */
    private fun seatedRound(balance: Int = 1000) {
        // The house joins at seat 8 in state 3 with 10000, and the user is listed at seat -1. The
        // game_state then moves the user to seat 0 in state 2 with the given balance.
        socket.receive("user_joined", """{"gindexes":${indexes(8)},"gobjects":[
            {"gplayer":${player(0, "House", "avatar2.png")},"gmatch":${gmatch(3, 0, 8, 3, 10000)}},
            {"gplayer":${player(me, "me")},"gmatch":${gmatch(9, me, -1, 1, 0)}}]}""")
        socket.receive("game_state", """{"gindexes":${indexes(0, 8)},"gplayer":${player(me, "me")},"gmatch":${gmatch(9, me, 0, 2, balance)}}""")
        round(balance)
    }

    private fun round(balance: Int) {
        // Dealer and big blind at 8, small blind and first turn at 0. The small blind's balance
        // drops by 50, and the house's 10000 drops by 100 to 9900. Action ids 6 and 7 show as SB
        // and BB.
        play("""{"gmethod":"round_begin","changed_indexes":[0,8],"curr_dealer_index":8,"curr_smallb_index":0,"curr_bigb_index":8,
            "curr_turn_index":0,"user_balance_s":${balance - 50},"action_id_s":6,"user_balance_b":9900,"action_id_b":7}""")
        play("""{"gmethod":"round_user_cards","seat_index":0,"card_index":1,"card_name":"Ah"}""")
        play("""{"gmethod":"round_user_cards","seat_index":0,"card_index":2,"card_name":"7c"}""")
        play("""{"gmethod":"next_player","curr_turn_index":0}""")
    }

    /**
     * amount is balance + 50000, so the user's account amount it carries is easy to recognise: a
     * balance of 930 becomes 50930 in App.bag.
     */
    private fun action(seat: Int, balance: Int, action: Int, money: Int, collect: Int, round: Int) =
        play("""{"gmethod":"action_manual","seat_index":$seat,"user_balance":$balance,"amount":${balance + 50000},
            "action_id":$action,"action_money":$money,"collect_money":$collect,"round_money":$round}""")

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Balance texts carry grouping commas, so "10,000" reads as 10000.
     */
    private fun money(v: View, id: Int) = text(v, id).replace(",", "").toInt()
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE
    private fun avatar(seat: MySeatView) = seat.findViewById<View>(R.id.seat_item_avatar)
    private fun card(seat: MySeatView, n: Int) = seat.findViewById<ImageView>(if (n == 1) R.id.seat_item_first_card else R.id.seat_item_last_card)
    /**
     * Compares the shown bitmap pixel for pixel with the asset loaded at scale 3. This needs the
     * native graphics mode set on the class.
     */
    private fun shows(iv: ImageView, asset: String) =
        (iv.drawable as BitmapDrawable).bitmap.sameAs(ResourceHelper.getBitmapFromAssetWithScale(asset, App.context.assets, 3f, 3f))
    /**
     * Visibility of fold, check, call, raise and all-in, in that order.
     */
    private fun buttons(t: NineTableActivity) = listOf(R.id.btn_betstate_fold, R.id.btn_betstate_check, R.id.btn_betstate_call,
        R.id.btn_betstate_raise, R.id.btn_betstate_allin).map { shown(t.window.decorView, it) }
    /**
     * Runs the main looper for the given time; 1.5 becomes 1500 ms.
     */
    private fun idle(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    @Test
    fun visibleSeatsAndGameBotSeatMapsFollowTheServerEvents() {
        val table = fedTable()
        val bot = table._Bot
        // Before sitting, the user is an observer at -1, and the table announced itself with
        // user_joined at seat -1.
        assertEquals(-1, bot.mySeatIndex)
        assertEquals(GameBot.state_observer, bot.myMatchStateId)
        assertEquals(-1, socket.last("user_joined").getInt("seat_index"))

        socket.receive("user_joined", """{"gindexes":${indexes(4, 8)},"gobjects":[
            {"gplayer":${player(0, "House", "avatar2.png")},"gmatch":${gmatch(3, 0, 8, 3, 10000)}},
            {"gplayer":${player(77, "ann")},"gmatch":${gmatch(5, 77, 4, 2, 2500)}},
            {"gplayer":${player(me, "me")},"gmatch":${gmatch(9, me, -1, 1, 0)}}]}""")
        // Players are keyed by server seat. The user at -1 gets no key.
        assertEquals(listOf("4", "8"), bot.gameMatchPlayers.keys().asSequence().sorted().toList())
        val house = table._Seats[8]
        assertEquals("House", text(house, R.id.seat_item_name))
        // For an observer, view i shows server seat i.
        assertEquals("10,000", text(house, R.id.seat_item_balance))
        assertTrue((avatar(house).background as BitmapDrawable).bitmap.sameAs(ResourceHelper.getBitmapFromAsset("avatars/avatar2.png", App.context.assets)))
        assertEquals(GameBot.state_waiting, table._Seats[4].seatStateId)
        assertFalse(shown(table._Seats[2], R.id.seat_item_name))

        // Once the user sits at 2, view (s - 2 + 9) % 9 shows server seat s. The house at 8 moves
        // to view 6, and ann at 4 to view 2.
        socket.receive("game_state", """{"gindexes":${indexes(2, 4, 8)},"gplayer":${player(me, "me")},"gmatch":${gmatch(9, me, 2, 2, 1500)}}""")
        assertEquals(2, bot.mySeatIndex)
        assertEquals(GameBot.state_waiting, bot.myMatchStateId)
        assertEquals("me", text(table._Seats[0], R.id.seat_item_name))      // the user's seat comes first
        assertEquals("House", text(table._Seats[6], R.id.seat_item_name))
        assertEquals("ann", text(table._Seats[2], R.id.seat_item_name))

        // user_left clears seat 4 from the index array and the items, hides view 2, and sets it
        // back to observer.
        socket.receive("user_left", """{"seat_index":4}""")
        assertFalse(bot.gameMatchIndexes.getBoolean(4))
        assertFalse(bot.gameMatchItems.has("4"))
        assertFalse(shown(table._Seats[2], R.id.seat_item_name))
        assertEquals(GameBot.state_observer, table._Seats[2].seatStateId)

        // Someone who enters mid-round sees the round as it stands.
        val late = fedTable()
        socket.receive("user_joined", """{"gindexes":${indexes(1, 8)},"gobjects":[
            {"gplayer":${player(0, "House")},"gmatch":${gmatch(3, 0, 8, 3, 9800)}},
            {"gplayer":${player(77, "ann")},"gmatch":${gmatch(5, 77, 1, 3, 2300)}}]}""")
        // The late table builds the round from round_passed. The pot of 400 is the two
        // collect_money values of 200, and ground_card3 comes from ground_cards. Since the user
        // only observes, no bet button shows.
        play("""{"gmethod":"round_passed","round_state":1,"curr_dealer_index":1,"curr_smallb_index":8,"curr_bigb_index":1,"curr_turn_index":8,
            "rah_list":[{"index":1,"action_id":3,"action_money":100,"collect_money":200,"round_money":200},
                        {"index":8,"action_id":4,"action_money":150,"collect_money":200,"round_money":200}],
            "ground_cards":[{"card_index":1,"card_name":"2c"},{"card_index":2,"card_name":"9d"},{"card_index":3,"card_name":"Ks"}]}""")
        assertTrue(late._Round_Is_Began)
        assertTrue(late._Seats[1].seatIsDealer)
        assertTrue(late._Seats[1].seatIsBigBlind)
        assertTrue(late._Seats[8].seatIsTurnOn)
        assertEquals("Pot:400", text(late.window.decorView, R.id.tv_ground_allbet))
        assertTrue(shows(late.findViewById(R.id.ground_card3), "images/cards/card_Ks.png"))
        assertEquals(listOf(false, false, false, false, false), buttons(late))
    }

    @Test
    fun pickingASeatOpensTheBalanceDialogOrTheWarning() {
        val table = fedTable()
        socket.receive("user_joined", """{"gindexes":${indexes(8)},"gobjects":[{"gplayer":${player(0, "House")},"gmatch":${gmatch(3, 0, 8, 3, 10000)}}]}""")
        // Clicking a taken seat opens no dialog.
        avatar(table._Seats[8]).performClick()
        assertNull(ShadowDialog.getLatestDialog())

        (App.bag.getData(AppKeys.k_game_amount) as JSONObject).put("amount", 5005)
        // With 5005 held and room 1 asking 1000, the bar starts at 1000 with 400 steps of 10. Step
        // 399 shows 1000 + 3990 = 4990, and the last step shows the whole 5005 rather than 5000.
        avatar(table._Seats[3]).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val bar = dialog.findViewById<SeekBar>(R.id.sbUserBalance)
        assertEquals("1,000", text(dialog.window!!.decorView, R.id.txt_value))
        assertEquals(400, bar.max)
        bar.progress = 399
        assertEquals("4,990", text(dialog.window!!.decorView, R.id.txt_value))
        bar.progress = 400
        assertEquals("5,005", text(dialog.window!!.decorView, R.id.txt_value))
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        // The sit request carries the seat, the chosen balance and the waiting state.
        val sit = socket.last("game_state")
        assertEquals(listOf(3, 5005, GameBot.state_waiting), listOf(sit.getInt("seat_index"), sit.getInt("user_balance"), sit.getInt("state_id")))

        // Once the server confirms seat 3, the user's seat is shown first.
        socket.receive("game_state", """{"gindexes":${indexes(3, 8)},"gplayer":${player(me, "me")},"gmatch":${gmatch(9, me, 3, 2, 5005)}}""")
        assertEquals(GameBot.state_waiting, table._Seats[0].seatStateId)
        assertEquals("me", text(table._Seats[0], R.id.seat_item_name))
        assertEquals("5,005", text(table._Seats[0], R.id.seat_item_balance))

        // A second table, with 999 held against the 1000 required, shows the warning instead.
        val poor = fedTable()
        (App.bag.getData(AppKeys.k_game_amount) as JSONObject).put("amount", 999)
        avatar(poor._Seats[3]).performClick()
        val warning = ShadowDialog.getLatestDialog()
        assertEquals(poor.getString(R.string.sysmsg_warning), text(warning.window!!.decorView, R.id.tvDialogTitle))
        assertEquals(poor.getString(R.string.msg_money_is_required), text(warning.window!!.decorView, R.id.txt_message))
    }

    @Test
    fun betButtonsRaiseAmountsAndActionsFollowTheRound() {
        val table = fedTable()
        ShadowChoreographer.setPaused(true) // else the turn ring runs out at the first idle
        val bot = table._Bot
        // 1030 less the 50 small blind leaves 980.
        seatedRound(1030)
        val (mine, house) = table._Seats[0] to table._Seats[8]
        assertEquals(GameBot.state_playing, bot.myMatchStateId)
        assertEquals(listOf(true, false, true, false, "50", "SB", 980), listOf(mine.seatIsSmallBlind, mine.seatIsDealer,
            house.seatIsDealer, house.seatIsSmallBlind, mine.seatBetText, text(mine, R.id.seat_item_action), money(mine, R.id.seat_item_balance)))
        assertEquals(listOf(true, "100", "BB"), listOf(house.seatIsBigBlind, house.seatBetText, text(house, R.id.seat_item_action)))
        assertEquals("Pot:150", text(table.window.decorView, R.id.tv_ground_allbet))
        assertTrue(shows(card(mine, 1), "images/cards/card_Ah.png"))
        assertTrue(shows(card(mine, 2), "images/cards/card_7c.png"))
        assertTrue(shows(card(house, 1), "images/cards/other_cards.png"))
        assertTrue(mine.seatIsTurnOn)
        idle(1.5); idle(1.5) // paused, each step of the clock draws one frame
        // The turn ring has started sweeping.
        assertTrue((avatar(mine) as mn.ho.nnpoker.components.MyImageView).mCircleSweepAngle > 0)

        // The small blind owes 50: no check; call 50; raise from 150 in big blinds; the last step
        // takes the whole balance of 980 and turns the raise into all-in.
        assertEquals(listOf(true, false, true, true, false), buttons(table))
        assertEquals("50", text(table.window.decorView, R.id.tvStateCallMoney))
        val bar = table.findViewById<SeekBar>(R.id.sb_raise_range)
        val raise = { text(table.window.decorView, R.id.tvStateRaiseMoney) + " " + text(table.window.decorView, R.id.tvStateRaiseTitle) }
        // The raise starts at 150, and each step adds the 100 big blind. Step 9 would be 150 + 900
        // = 1050, more than 980, so the top step shows all-in at 980.
        assertEquals(listOf(9, "150 Raise"), listOf(bar.max, raise()))
        table.findViewById<View>(R.id.btn_raise_add).performClick()
        assertEquals("250 Raise", raise())
        table.findViewById<View>(R.id.btn_raise_minus).performClick()
        table.findViewById<View>(R.id.btn_raise_minus).performClick()
        // Two minuses from step 1 stop at 0 rather than going below it.
        assertEquals(listOf(0, "150 Raise"), listOf(bar.progress, raise()))
        bar.progress = 8
        assertEquals("950 Raise", raise())
        table.findViewById<View>(R.id.btn_raise_add).performClick()
        assertEquals("980 Allin", raise())
        table.findViewById<View>(R.id.btn_betstate_raise).performClick()
        // The top step sends action 5.
        assertEquals(5, socket.last("game_play").getInt("action_id"))
        play("""{"gmethod":"empty"}""") // refused: the turn is still the user's
        bar.progress = 1
        table.findViewById<View>(R.id.btn_betstate_raise).performClick()
        // Step 1 shows 250 but sends 200, which is 250 less the 50 this seat has already put in. A
        // call sends the 50 still owed, as action 3.
        assertEquals(listOf(4, 200), socket.last("game_play").let { listOf(it.getInt("action_id"), it.getInt("money")) })
        play("""{"gmethod":"empty"}""")
        table.findViewById<View>(R.id.btn_betstate_call).performClick()
        assertEquals(listOf(3, 50), socket.last("game_play").let { listOf(it.getInt("action_id"), it.getInt("money")) })
        val sends = socket.sent.size
        table.findViewById<View>(R.id.btn_betstate_call).performClick()
        assertEquals(sends, socket.sent.size) // one action a turn

        // The server's call reply ends the user's turn, with bet 100 and balance 930. With the
        // bets level, check replaces call and the least raise is 100.
        action(0, 930, 3, 50, 100, 100)
        assertEquals(listOf("Call", 930, "100", false), listOf(text(mine, R.id.seat_item_action), money(mine, R.id.seat_item_balance), mine.seatBetText, mine.seatIsTurnOn))
        assertEquals(50930, (App.bag.getData(AppKeys.k_game_amount) as JSONObject).getInt("amount"))
        assertEquals("Pot:200", text(table.window.decorView, R.id.tv_ground_allbet))
        assertEquals(listOf(true, true, false, true, false), buttons(table))
        assertEquals("100 Raise", raise())

        // A check picked during the house's turn goes out when the turn comes back.
        play("""{"gmethod":"next_player","curr_turn_index":8}""")
        assertTrue(house.seatIsTurnOn)
        table.findViewById<View>(R.id.btn_betstate_check).performClick()
        // It is not the user's turn, so the check is held and nothing is sent.
        assertEquals(sends, socket.sent.size)
        action(8, 9900, 2, 0, 100, 100)
        play("""{"gmethod":"round_ground_cards","ground_cards":[{"card_index":1,"card_name":"Jc"},{"card_index":2,"card_name":"Qh"},{"card_index":3,"card_name":"2d"}]}""")
        assertTrue(shows(table.findViewById(R.id.ground_card1), "images/cards/card_Jc.png"))
        assertTrue(shows(table.findViewById(R.id.ground_card3), "images/cards/card_2d.png"))
        // A new street clears the shown bet.
        assertEquals("", mine.seatBetText)
        play("""{"gmethod":"next_player","curr_turn_index":0}""")
        // The held check goes out as action 2 with money 0 when the turn returns, as one more
        // emit.
        assertEquals(listOf(2, 0), socket.last("game_play").let { listOf(it.getInt("action_id"), it.getInt("money")) })
        assertEquals(sends + 1, socket.sent.size)
        action(0, 930, 2, 0, 0, 100)

        // The house bets 500: calling fits the balance, the least raise (1000) does not.
        action(8, 9400, 4, 500, 500, 600)
        assertEquals(listOf(true, false, true, false, true), buttons(table))
        assertEquals(listOf("500", "930"), listOf(text(table.window.decorView, R.id.tvStateCallMoney), text(table.window.decorView, R.id.tvStateAllinMoney)))
        // It raises to 2000: even the call takes more than the balance.
        action(8, 7900, 4, 1500, 2000, 2100)
        assertEquals(listOf(true, false, false, false, true), buttons(table))
        play("""{"gmethod":"next_player","curr_turn_index":0}""")
        // All-in sends action 5 with the whole 930.
        table.findViewById<View>(R.id.btn_betstate_allin).performClick()
        assertEquals(listOf(5, 930), socket.last("game_play").let { listOf(it.getInt("action_id"), it.getInt("money")) })
    }

    @Test
    fun aTurnThatRunsOutLocksTheBetButtons() {
        val table = fedTable()
        ShadowChoreographer.setPaused(true) // the looper's clock alone measures the turn
        seatedRound()
        // Counts the game_play emits so far.
        val plays = { socket.sent.count { it.first == "game_play" } }
        // The turn moves on and comes back: the first countdown ends without firing.
        idle(10.0)
        play("""{"gmethod":"next_player","curr_turn_index":8}""")
        play("""{"gmethod":"next_player","curr_turn_index":0}""")
        // The second turn's countdown is 10 s old and still accepts the call. The empty reply then
        // leaves the turn with the user.
        idle(10.0)
        table.findViewById<View>(R.id.btn_betstate_call).performClick()
        assertEquals(1, plays())
        play("""{"gmethod":"empty"}""")
        // 5.1 s later, 15.1 s into that turn, the countdown has run out and the call button sends
        // nothing.
        idle(5.1)
        table.findViewById<View>(R.id.btn_betstate_call).performClick()
        assertEquals(1, plays())
    }

    @Test
    fun roundEndShowsTheWinnerAndOffersTheCards() {
        val table = fedTable()
        seatedRound()
        val (mine, house) = table._Seats[0] to table._Seats[8]
        val ground = listOf("Kh", "Kd", "2s", "3c", "9h")
        play("""{"gmethod":"round_ground_cards","ground_cards":[${ground.mapIndexed { i, c -> """{"card_index":${i + 1},"card_name":"$c"}""" }.joinToString(",")}]}""")
        // players_cards is keyed by match id, 9 for the user and 3 for the house. win_hands lists
        // the cards of the winning hand.
        play("""{"gmethod":"round_end","first_winner":true,"winner_match":${gmatch(3, 0, 8, 3, 10300)},
            "winner_result":{"name":"three_of_a_kind","bykicker":false},"is_winners_draw":false,"winner_bet":300,"is_allin":false,
            "is_poker":true,"players_cards":{"9":["Ah","7c"],"3":["Qs","Kc"]},"win_hands":["Kc","Kh","Kd"],
            "poker_data":{"username":"House","amount":300}}""")
        // The filter the table puts on cards outside the winning hand.
        val dim = PorterDuffColorFilter(table.getColor(R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
        assertTrue(house.seatIsWinner)
        assertFalse(mine.seatIsWinner)
        // The winner's balance becomes 10,300, and its bet text shows winner_bet.
        assertEquals(listOf("10,300", "300"), listOf(text(house, R.id.seat_item_balance), house.seatBetText))
        // The description holds the winner's name and the hand name, with its underscores turned
        // into spaces.
        assertEquals("Ялагч ( House * three of a kind )", text(table.window.decorView, R.id.tv_ground_description))
        assertTrue(shows(card(house, 1), "images/cards/card_Qs.png") && shows(card(house, 2), "images/cards/card_Kc.png"))
        // Qs is not in win_hands, so it is dimmed and has no background. Kc is in win_hands and
        // gets a background. The ground cards Kh and 2s follow the same rule.
        assertEquals(listOf(dim, null), listOf(card(house, 1).colorFilter, card(house, 1).background))
        assertTrue(card(house, 2).background != null)
        assertTrue(shows(card(mine, 1), "images/cards/card_Ah.png") && card(mine, 1).background == null)
        assertTrue(table.findViewById<ImageView>(R.id.ground_card1).background != null)
        assertEquals(dim, table.findViewById<ImageView>(R.id.ground_card3).colorFilter)
        // is_poker with poker_data shows poker_text and puts the user name in name_field.
        assertEquals(listOf(true, "House"), listOf(shown(table.window.decorView, R.id.poker_text), text(table.window.decorView, R.id.name_field)))
        assertEquals(listOf(false, false, false, false, false), buttons(table))
        // The cards are already revealed, so there is nothing to share.
        assertFalse(shown(table.window.decorView, R.id.share_card_button))

        // A round won by folding reveals no cards: the playing seats may show theirs for 5.5 s.
        round(1000)
        assertFalse(shown(table.window.decorView, R.id.poker_text))
        // The user folds with action 1 and a balance of 950.
        action(0, 950, 1, 0, 50, 50)
        play("""{"gmethod":"round_end","first_winner":true,"winner_match":${gmatch(3, 0, 8, 3, 10050)},
            "winner_result":{"name":"","bykicker":false},"is_winners_draw":false,"winner_bet":150,"is_allin":false,
            "is_poker":false,"players_cards":{},"win_hands":null,"poker_data":null}""")
        assertTrue(house.seatIsWinner)
        // An empty hand name leaves only the dots.
        assertEquals(".....", text(table.window.decorView, R.id.tv_ground_description))
        assertTrue(shown(table.window.decorView, R.id.share_card_button))
        table.findViewById<View>(R.id.share_card_button).performClick()
        // The share sends the user's server seat, both hole cards and visibility true. The button
        // is gone after 5.5 s.
        val shared = socket.last("card_visible")
        assertEquals(listOf(0, "[\"Ah\",\"7c\"]", true), listOf(shared.getInt("seat_index"), shared.getJSONArray("cards").toString(), shared.getBoolean("visibility")))
        idle(5.5)
        assertFalse(shown(table.window.decorView, R.id.share_card_button))
        // Another seat's shared cards replace its card backs.
        socket.receive("card_visible", """{"seat_index":8,"cards":["9s","Tc"],"visibility":true}""")
        assertTrue(shows(card(house, 1), "images/cards/card_9s.png") && shows(card(house, 2), "images/cards/card_Tc.png"))

        // A draw names the hand and crowns nobody.
        round(950)
        play("""{"gmethod":"round_ground_cards","ground_cards":[${ground.mapIndexed { i, c -> """{"card_index":${i + 1},"card_name":"$c"}""" }.joinToString(",")}]}""")
        play("""{"gmethod":"round_end","first_winner":true,"winner_match":${gmatch(9, me, 0, 3, 1000)},
            "winner_result":{"name":"one_pair","bykicker":false},"is_winners_draw":true,"winner_bet":100,"is_allin":false,
            "is_poker":false,"players_cards":{"9":["Ah","7c"],"3":["As","7d"]},"win_hands":["Kh","Kd","Ah","As"],"poker_data":null}""")
        // is_winners_draw marks no seat as winner, even though winner_match names the user.
        assertFalse(mine.seatIsWinner || house.seatIsWinner)
        assertEquals("${table.getString(R.string.str_equals)} ( one pair )", text(table.window.decorView, R.id.tv_ground_description))
        // Ah and As are in win_hands, so both seats' first cards get a background, while 7c is
        // dimmed.
        assertTrue(card(mine, 1).background != null && card(house, 1).background != null)
        assertEquals(dim, card(mine, 2).colorFilter)
    }

    @Test
    fun leavingAsksAndWaitsForTheRoundToEnd() {
        // An observer leaves without a question. The table finishes and closes the socket.
        val observer = fedTable()
        observer.onBackPressed()
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(observer.isFinishing && socket.closed)

        // Seated, between rounds: a no stays, a yes leaves at once.
        val waiting = fedTable(2)
        seatedRound()
        // round_end leaves the seated user between rounds.
        play("""{"gmethod":"round_end","first_winner":true,"winner_match":${gmatch(3, 0, 8, 3, 10150)},
            "winner_result":{"name":"","bykicker":false},"is_winners_draw":false,"winner_bet":150,"is_allin":false,
            "is_poker":false,"players_cards":{},"win_hands":null,"poker_data":null}""")
        waiting.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_no).performClick()
        assertFalse(waiting.isFinishing)
        waiting.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(waiting.isFinishing && socket.closed)

        // Seated, with a round running and others in the room: the exit waits for round_end
        // (the table job's test sees it leave then); back again cancels it.
        val table = fedTable(2)
        seatedRound()
        val exitText = table.findViewById<View>(R.id.seat_btn).findViewById<View>(R.id.exit_text_default)
        table.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals(listOf(View.VISIBLE, false), listOf(exitText.visibility, table.isFinishing))
        // Back while the exit is pending cancels it: the text hides and enableExit is false.
        table.onBackPressed()
        assertEquals(listOf(View.INVISIBLE, false), listOf(exitText.visibility, table.enableExit))
    }

    @Test
    fun roomMessagesRefusalsAndLostConnections() {
        // The ping period in seconds, from the game options App.bag holds.
        val seconds = (App.bag.getData(AppKeys.k_game_option) as JSONObject).getString("gp_room_ping_pong_seconds").toDouble()
        val table = fedTable()
        val pings = { socket.sent.filter { it.first == "game_ping" }.map { it.second.getInt("param") } }
        idle(seconds)
        // After one period there is one ping, with param 1. After two more, the params run 1, 2,
        // then 0, each sent with ping true.
        assertEquals(listOf(1), pings())
        idle(seconds * 2)
        assertEquals(listOf(1, 2, 0), pings())
        assertTrue(socket.last("game_ping").getBoolean("ping"))
        val message = table.findViewById<TextView>(R.id.tv_room_message)
        // A non-empty message is shown, and an empty one hides the view with GONE.
        socket.receive("game_ping", """{"message":"Blinds 50/100"}""")
        assertEquals(listOf(View.VISIBLE, "Blinds 50/100"), listOf(message.visibility, message.text.toString()))
        socket.receive("game_ping", """{"message":""}""")
        assertEquals(View.GONE, message.visibility)
        table.onBackPressed()
        idle(seconds * 2)
        assertEquals(3, pings().size) // leaving stops the pinger

        // Each refused state in detected (-1, 0 and 9 here) shows its message, finishes the table,
        // closes the socket and starts RoomListActivity.
        for ((state, text) in listOf(-1 to R.string.bot_match_creating_error, 0 to R.string.bot_user_duplicated,
                9 to R.string.format_bot_room_limit_exceeded)) {
            val refused = fedTable(detected = """{"state":$state}""")
            assertEquals(refused.getString(text), ShadowToast.getTextOfLatestToast())
            assertTrue(refused.isFinishing && socket.closed)
            assertEquals(RoomListActivity::class.java.name, shadowOf(refused).nextStartedActivity.component!!.className)
        }
        // Each event arrives with a plain string, not a JSON object. The table shows its message
        // and closes. showedToast also finds a toast that a later one followed.
        for ((event, text) in listOf(Socket.EVENT_DISCONNECT to R.string.bot_disconnected, Socket.EVENT_CONNECT_ERROR to R.string.bot_connection_error)) {
            val lost = fedTable()
            socket.receive(event, "transport close")
            assertTrue(ShadowToast.showedToast(lost.getString(text)))
            assertTrue(lost.isFinishing && socket.closed)
        }
    }
}
