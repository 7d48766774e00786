/*
 * Runs one nine-seat poker table screen. It builds the seat views and betting buttons, connects a
 * GameBot socket for the room passed in the intent extras, and turns each server message into
 * seat, pot, card and button updates. Join, leave and state messages redraw every seat through
 * _makeSeat_ForGameStates, while play messages go to _route_GamePlay, which switches on their
 * "gmethod" value. Round progress is shared through the _Round_Is_* flags, the per-seat
 * roundActionHistory held by _Bot and the ground-card fields; round_begin and round_passed reset
 * them before loading new values. Player actions leave through _sendGameAction only on this
 * player's unlocked turn, and a PingTimer sends a rotating ping at a configured interval.
 */
package mn.ho.nnpoker.activities.Tables

import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import java.util.ArrayList

import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.activities.Gialogs.ViewDialog
import mn.ho.nnpoker.activities.Rooms.RoomListActivity
import mn.ho.nnpoker.components.MyStrokeTextView
import mn.ho.nnpoker.libraries.GameBot
import mn.ho.nnpoker.libraries.SocketClass
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper
import mn.ho.system.helpers.ResourceHelper
import mn.ho.system.libraries.PingTimer

import org.json.JSONArray
import org.json.JSONObject

class NineTableActivity : SocketClass() {

    // { Game Properties }
    var _game_actions: JSONObject = App.bag.getData(AppKeys.k_game_action) as JSONObject
    /**
     * Reverse map from an action id, used as a string key, to its action name; it picks the sound
     * file and the seat label for each reported action.
     */
    var _game_actions_byid: JSONObject = App.bag.getData(AppKeys.k_game_action_byid) as JSONObject

    // { Round history }
    private val _ground_data: JSONArray = JSONArray()
    /**
     * This player's hole card names, sent to the others when the share button is pressed. It holds
     * at most two names and starts over on a first card or when it is already full.
     */
    private var _my_cards: JSONArray = JSONArray()

    /**
     * Room description from the intent extras; blinds, capacity and required_balance are read from
     * it.
     */
    var _RoomInfo: JSONObject? = null

    /**
     * Socket client and holder of the shared match state (seat indexes, match items, players,
     * action history and turn indexes) that every handler below reads and writes.
     */
    var _Bot: GameBot = GameBot()
    /**
     * Seat views in the order set by initGameComponents; _Bot.getVisibleIndexedSeat maps a server
     * seat index onto this list.
     */
    var _Seats: ArrayList<MySeatView> = ArrayList()
    var _Pinger: PingTimer = PingTimer()
    /**
     * Value sent as "param" in the next ping. onCreate sets it to 1 before the pinger starts, and
     * _sendGamePing rotates it 0, 1, 2, 0.
     */
    var _pinger_room_message_state: Int = 0
    /**
     * True while a round is in play. It gates _sendGameAction and some action_manual updates, and
     * it decides whether a confirmed leave is delayed.
     */
    var _Round_Is_Began: Boolean = false
    /**
     * Set once round_end has run. action_manual messages are ignored while it is set, unless this
     * player is in the playing state.
     */
    var _Round_Is_End: Boolean = false
    /**
     * Makes the winner text and sound show at most once per round; round_begin clears it and
     * round_end or round_passed set it.
     */
    var _Round_Winner_Is_Showed: Boolean = false
    var _smallBlind: Int = 0
    var _bigBlind: Int = 0
    /**
     * Amount this player must add to match the highest round bet, worked out in
     * _makeGameStatus_ForMyBalance and read again by the raise button.
     */
    var _betCallBlind: Int = 0
    /**
     * Smallest total raise offered; slider step 0 stands for this amount.
     */
    var _betCallBlind_ToRaise: Int = 0
    /**
     * Part of the raise range that does not fill a whole big blind; when it is non-zero the slider
     * gets one extra last step.
     */
    var _betCallBlind_ToRaiseAdded: Int = 0
    /**
     * Highest ground card index shown this round, from 0 to 5. A value of 5 means all ground cards
     * are out, which gates the full winner text and the highlighting of ground cards.
     */
    var _ground_cards_turned_count: Int = 0

    /**
     * Loaded once in onCreate and shared by every seat and every empty ground slot.
     */
    private var png_seatDrawable: Drawable? = null
    private var png_avatarDrawable: Drawable? = null
    private var png_groundCardTraceDrawable: Drawable? = null
    private var betstate_button_ic_light: Drawable? = null
    private var betstate_button_ic_green: Drawable? = null

    /**
     * Re-hides the system bars; it runs at start and on every touch.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null
    /**
     * Set when a player leaves mid-round. round_end then leaves after five seconds, and another
     * back press clears it to cancel.
     */
    var enableExit: Boolean = false
    /**
     * Set after this player's cards were shared, so the next press of the share button shows a
     * toast and resets the flag instead of sending again.
     */
    var enableShare: Boolean = false
    /**
     * Player count ("fillup") from the last match-detected message. With more than one player, a
     * leave during a running round is delayed rather than immediate.
     */
    var playerNo :Int = 0
    var TAG :String = "TEST"

    /**
     * Sets up a full-screen window that keeps the screen on, loads the room and the table art,
     * then builds seats and buttons. The socket opens only in the posted runnable, which runs
     * after this method returns, so every listener registered further down is in place before any
     * message can arrive.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove notification bar
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Keep screen
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The title-bar request above has to come before setContentView, because Android refuses
        // window features once content has been added.
        setContentView(R.layout.activity_table_nine)

        // The on-screen back arrow goes through onBackPressed, so the same leave confirmation
        // applies.
        val ivBackButton: ImageView = findViewById(R.id.ivBackButton)
        ivBackButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        val shareCard: LinearLayout = findViewById(R.id.share_card_button)
        shareCard.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The checkbox flips on every press, whether or not anything is sent.
                val chk: CheckBox = findViewById(R.id.checkbox)
                if (chk.isChecked){
                    chk.isChecked = false
                } else{
                    chk.isChecked = true
                }
                // Sends only when both hole cards are known and nothing has been shared since the
                // last card-visibility reply. Otherwise it shows a toast and resets the flag. So
                // with two cards held, a first press sends, a second shows the toast, and a third
                // sends again.
                if (_my_cards.length() == 2 && !enableShare) { _sendCardVisibility(); enableShare = true }
                else { App.showToast(R.string.card_empty); enableShare = false}
            }
        })

        // Room info passed by the room list
        val extras = intent.extras
        if (extras != null) {
            // The room arrives as a JSON string under ARG_JSON_OBJECT; small_blind and big_blind
            // must be present, or getInt throws.
            _RoomInfo = JSONObject(extras.getString(ArgumentPassKeys.ARG_JSON_OBJECT))
            _smallBlind = _RoomInfo!!.getInt("small_blind")
            _bigBlind = _RoomInfo!!.getInt("big_blind")
        }
        // Without extras the room stays null and the back-press path starts, but the rest of this
        // method still runs.
        if (_RoomInfo == null)
            onBackPressed()

        val game_layout: LinearLayout = findViewById(R.id.activity_layout)
        // Table backgrounds are decoded from app assets; use closes each stream after decoding.
        game_layout.background = assets.open("images/common/floor_wooden.jpg").use { Drawable.createFromStream(it, null) }

        val gametable_layout: FrameLayout = findViewById(R.id.gametable_layout)
        gametable_layout.background = assets.open("images/desk/table_green.png").use { Drawable.createFromStream(it, null) }

        // Loaded before initGameComponents, which passes the seat and avatar drawables to every
        // seat with !!.
        png_seatDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.desk_chair, null)
        png_avatarDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.desk_avatar_man, null)
        png_groundCardTraceDrawable = ResourcesCompat.getDrawable(resources, R.mipmap.desk_card_trace_1, null)

        betstate_button_ic_light = ResourcesCompat.getDrawable(resources, R.drawable.selector_betstate_button_ic_light, null)
        betstate_button_ic_green = ResourcesCompat.getDrawable(resources, R.drawable.selector_betstate_button_ic_green, null)

        // To Games Action Events
        val gameseats_layout = findViewById<FrameLayout>(R.id.gametable_layout)
        // Looks up gametable_layout again. Seats are found inside it and the betting buttons are
        // wired here, before any layout pass.
        initGameComponents(gameseats_layout)

        val activity = this
        // Connect to GameSever
        gameseats_layout.post(object: Runnable {
            // Runs once the view is laid out, so layoutGameComponents reads real seat and
            // status-bar sizes instead of zeros. It also clears the ground and buttons before the
            // socket opens.
            override fun run() {
                gameseats_layout.postInvalidate()
                activity.layoutGameComponents()

                activity._clear_game_ground_layout()
                activity._clear_game_status_layout()

                // Starts the connection only after seats and layout exist, so the first message
                // always finds seat views to update.
                activity._Bot.initSocket(activity, activity._RoomInfo!!)
                activity._pinger_room_message_state = 1
                val game_option = App.bag.getData(AppKeys.k_game_option) as JSONObject
                // The ping interval comes from the game options as a string of seconds; toLong
                // throws if it is not a whole number.
                activity._Pinger.start(game_option.getString("gp_room_ping_pong_seconds").toLong())
            }
        })

        // Hook Socket @ Observer Game Actions
        this._Bot.setOnFireDetected(object: OnFireEventListener {
            // A JSONObject payload carries "gmatch", which is echoed back as the join request. Any
            // other payload ends the visit. An Int of -1 means the match could not be created and
            // 0 a duplicate user; any other Int is taken as a full room. A payload of another type
            // leaves without a toast.
            override fun onFire(v: View?, any: Any?): Boolean {
                if (any is JSONObject) {
                    val match_data = any.getJSONObject("gmatch")

                    // A missing "fillup" reads as 0; the toast appears only when more than one
                    // player is in the room.
                    val player_count = match_data.optInt("fillup")
                    playerNo = player_count
                    if (player_count > 1)
                        App.showToast("Өрөөнд $player_count тоглогч байна.", true)

                    activity._Bot.sendUserJoined(match_data)
                }
                else {
                    if (any is Int) {
                        if (any == -1)
                            App.showToast(R.string.bot_match_creating_error, true)
                        else if (any == 0)
                            App.showToast(R.string.bot_user_duplicated, true)
                        else
                            App.showToast(R.string.format_bot_room_limit_exceeded, true)
                    }
                    activity._exitFromRoom()
                }
                return false
            }
        })
        // Joins, leaves and state changes all redraw every seat from _Bot's match data; the
        // payload is cast but not otherwise read.
        this._Bot.setOnFireUserJoined(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onGameUserJoined(v, any as JSONObject)
                return false
            }
        })
        this._Bot.setOnFireUserLeft(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onGameUserLeft(v, any as JSONObject)
                return false
            }
        })
        this._Bot.setOnFireGameState(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onGameStateFired(v, any as JSONObject)
                return false
            }
        })
        // Every play message goes to _route_GamePlay; the cast throws if the payload is not a
        // JSONObject.
        this._Bot.setOnFireGamePlay(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onGamePlayFired(v, any as JSONObject)
                return false
            }
        })
        this._Bot.setOnFireGamePong(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onGamePongFired(v, any as JSONObject)
                return false
            }
        })
        this._Bot.setOnFireCardVisible(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                activity.onCardVisible(v, any as JSONObject)
                return false
            }
        })
        // A rejection shows the exception message when there is one, then always leaves the room.
        this._Bot.setOnFireRejected(object: OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                if(any is Exception) {
                    val msg = activity.getString(R.string.sysmsg_error_occur) + ": " + any.message
                    App.showToast(msg)
                } else {
                    App.showToast(R.string.bot_rejected)
                }
                activity._exitFromRoom()
                return false
            }
        })
        // Ping @ Tick
        this._Pinger.setOnFireEventListener(object: OnFireEventListener {
            // Each pinger tick sends one ping, carrying the rotating param.
            override fun onFire(v: View?, any: Any?): Boolean {
                activity._sendGamePing()
                return false
            }
        })

        // { Sound }
        GameHelper.prepareSounds(this)
        // Table sounds are loaded and background music is paused; _exitFromRoom resumes it.
        GameHelper.pauseMusic()

        this.sysNavHider = SystemUiVisibilityHider(window)
        this.sysNavHider?.run()
    }

    /**
     * System bars can come back after a swipe, so every touch hides them again.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        this.sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    /**
     * A seated player, meaning a state above observer, gets a confirmation dialog; anyone else
     * leaves at once. After confirming with more than one player and a round running, the leave is
     * delayed: an exit label shows and enableExit makes round_end leave. A back press while
     * enableExit is set cancels this. super.onBackPressed is never called, so the screen closes
     * only through _exitFromRoom.
     */
    override fun onBackPressed() {
        Log.d(TAG, "enableExit : $enableExit")
        Log.d(TAG, "playerNo : $playerNo")
        Log.d(TAG, "RoundBegan : $_Round_Is_Began")

        if (!enableExit) {
            if (_Bot.myMatchStateId > GameBot.state_observer) {
                val activity = this
                ViewDialog.showExitFromRoomDialog(activity, getString(R.string.sysmsg_question), getString(R.string.msg_are_you_sure_left_room),
                    object: OnFireEventListener {
                        override fun onFire(v: View?, any: Any?): Boolean {
                            if ((any as JSONObject).getBoolean("confirm")) {
                                if (playerNo > 1) {
                                    if (_Round_Is_Began) {
                                        // The exit label lives on the seat_btn view, whatever seat
                                        // index this player holds.
                                        activity.findViewById<MySeatView>(R.id.seat_btn).findViewById<TextView>(R.id.exit_text_default).visibility = View.VISIBLE
                                        activity.findViewById<MySeatView>(R.id.seat_btn).findViewById<TextView>(R.id.exit_text_default)
                                            .setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
                                        enableExit = true
                                    } else {
                                        activity._exitFromRoom()
                                    }
                                } else {
                                    activity._exitFromRoom()
                                }
                            }

                            return true
                        }
                })
            } else
                _exitFromRoom()
        } else {
            findViewById<MySeatView>(R.id.seat_btn).findViewById<TextView>(R.id.exit_text_default).visibility = View.INVISIBLE
            findViewById<MySeatView>(R.id.seat_btn).findViewById<TextView>(R.id.exit_text_default)
                .setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
            enableExit = false
        }
    }

    /**
     * The pinger stops before the socket is closed, so no tick fires against a closed connection.
     */
    override fun onDestroy() {
        _Pinger.stop()
        _Bot.destroySocket()
        super.onDestroy()
    }

    /**
     * Shared leave path. It stops the pings, closes the socket, restores the music and opens the
     * room list. finish then lets onDestroy run, which calls stop and destroySocket a second time.
     */
    private fun _exitFromRoom() {
        _Pinger.stop()
        _Bot.destroySocket()

        GameHelper.resumeMusic()

        startRoomListActivity()
    }

    /**
     * finish after starting the room list, so the back key there does not return to this table.
     */
    private fun startRoomListActivity() {
        val i = Intent(this, RoomListActivity::class.java)
        this.startActivity(i)
        this.finish()
    }

    ///* Game Methods

    private fun _sendGamePing(): Unit {
        // INIT ROOM PING INFO
        var data = JSONObject()
        // The param sent is the value before it advances. Because onCreate sets it to 1,
        // successive pings carry 1, 2, 0, 1, 2 and so on.
        data.put("ping", true)
        data.put("param", _pinger_room_message_state)

        if (_pinger_room_message_state == 0) {
            _pinger_room_message_state = 1
        } else if (_pinger_room_message_state == 1) {
            _pinger_room_message_state = 2
        } else if (_pinger_room_message_state == 2) {
            _pinger_room_message_state = 0
        }

        _Bot.sendGamePing(data)
    }

    /**
     * All four checks must pass: this player is seated and playing, a round has begun, the seat is
     * not locked, and the turn is this seat's. The seat is then locked until "empty", next_player
     * or a seat refresh recomputes the lock, so two quick taps send only one action.
     */
    private fun _sendGameAction(action_name: String, action_money: Int): Unit {
        if (_is_if_iam_playing() == false)
            return
        if (_Round_Is_Began == false) return
        if (_Bot.meLock) return
        if (_Bot.turnToIndex != _Bot.mySeatIndex) return

        _Bot.meLock = true

        var data = JSONObject()
        // The action name is a button's title text, so every title, including the all-in string
        // the raise button can switch to, must be a key in _game_actions or getInt throws.
        data.put("action_id", _game_actions.getInt(action_name))
        data.put("money", action_money)

        _Bot.sendGamePlay(data)
    }

    /**
     * Handles one play message by its "gmethod". round_begin and round_passed rebuild the round,
     * action_manual records one seat's bet, next_player moves the turn, the two card messages deal
     * cards, and round_end reveals hands and names the winner. Every message first hides the
     * winner overlay, which can cut short timeWinnerPokerFunc.
     */
    private fun _route_GamePlay(data: JSONObject): Unit {
        val poker_type: ImageView = findViewById(R.id.winner_view)
        poker_type.visibility = View.GONE
        val coin: ImageView = findViewById(R.id.winner_coin)
        coin.visibility = View.GONE
        val text: LinearLayout = findViewById(R.id.poker_text)
        text.visibility = View.GONE
        // getString throws when the key is missing rather than returning null.
        val tag = data.getString("gmethod")
        if(tag != null)
        when(tag) {
            "empty"-> {
                // Only recomputes the lock from whose turn it is.
                _Bot.meLock = _Bot.turnToIndex != _Bot.mySeatIndex
            }
            "round_begin"-> {
                // A second round_begin while a round is running is ignored.
                if(_Round_Is_Began) return
                // For a player already in the playing state the flag is left as it is;
                // round_user_cards sets it once cards arrive.
                if(_Bot.myMatchStateId != GameBot.state_playing)
                    _Round_Is_Began = true
                _Round_Is_End = false // ( 5 cards closed )
                _Round_Winner_Is_Showed = false // ( if true winner seats not visible )

                _make_for_round_history_list() // Keep empty action history
                _clear_game_ground_layout() // Clear ground, cards, bets
                _clear_game_status_layout() // Clear button states

                // Seats whose state changed: waiting seats are promoted to playing before _Bot
                // updates this player's own state from the item, which can be null when the index
                // has no match item.
                val changed_indexes = data.getJSONArray("changed_indexes")
                if (changed_indexes.length() > 0) {
                    var i = 0
                    val i_length = changed_indexes.length() - 1
                    if(i_length>=0)
                    // The do-while with a bound of length minus one and a post-increment check
                    // visits every index: for 3 entries the bound is 2, the body runs for 0, 1 and
                    // 2, and it stops when 2 < 2 fails. The same pattern recurs throughout.
                    do  {
                        val member_index = changed_indexes.get(i)
                        val item = _Bot.gameMatchItems.optJSONObject(member_index.toString())
                        if (item != null && item.getInt("state_id") == GameBot.state_waiting)
                            item.put("state_id", GameBot.state_playing)

                        _Bot.changeMyIndexStateFrom(item)

                    } while (i++ < i_length);
                }

                // { Game Methods }
                _Bot.dealerToIndex = data.getInt("curr_dealer_index")
                _Bot.smallBlindIndex = data.getInt("curr_smallb_index")
                _Bot.bigBlindIndex = data.getInt("curr_bigb_index")
                _Bot.turnToIndex = data.getInt("curr_turn_index")

                // The _s fields belong to the small-blind seat and the _b fields to the big-blind
                // seat; they are posted blinds, not player choices.
                val user_balance_s = data.getInt("user_balance_s")
                val action_id_s = data.getInt("action_id_s")
                val user_balance_b = data.getInt("user_balance_b")
                val action_id_b = data.getInt("action_id_b")

                // History has one entry per seat up to capacity; only the two blind seats get an
                // action and an amount, every other seat is reset to 0.
                val capacity = _Bot.myRoomInfo.getInt("capacity")
                val big_blind = _Bot.myRoomInfo.getInt("big_blind")
                val small_blind = _Bot.myRoomInfo.getInt("small_blind")
                var z = 0
                // Action History, Props
                val z_length = capacity - 1
                if(z_length>=0)
                do  {
                    val item = _Bot.roundActionHistory.get(z)
                    // For example, with 9 seats, small blind at 3, big blind at 4 and blinds of
                    // 50/100, seat 3 gets action_id_s and 50, seat 4 gets action_id_b and 100, and
                    // the other seven get 0.
                    item.actionId = if (_Bot.smallBlindIndex == z)
                        action_id_s
                    else
                        if (_Bot.bigBlindIndex == z)
                            action_id_b
                        else
                            0

                    item.actionMoney = if (_Bot.smallBlindIndex == z)
                        small_blind
                    else
                        if (_Bot.bigBlindIndex == z)
                            big_blind
                        else
                            0

                    // Collected and round money start equal to the posted blind, so the pot and
                    // the seat bets show the blinds at once.
                    item.collectMoney = item.actionMoney
                    item.roundMoney = item.actionMoney
                    _Bot.roundActionHistory[z] = item

                    // Clear Hands
                    (_Bot.getVisibleIndexedSeat(z, _Seats) as MySeatView).setPlayerHandCards(-1, "", false, false, false)

                } while (z++ < z_length);

                // The blind seats' new balances are written into their match items before every
                // seat is redrawn.
                _change_for_allseat_property(user_balance_s, user_balance_b)
                _change_for_ground_allpot()

                // true makes the call amount follow the blind positions rather than the bets in
                // history.
                _makeGameStatus_ForMyBalance(true)
                _makeSeat_ForGameStates()
            }
            "action_manual" -> {
                // Seats that are not playing skip this message outside a running round; a playing
                // seat always processes it.
                if(_Bot.myMatchStateId != GameBot.state_playing)
                    if (_Round_Is_Began == false || _Round_Is_End)
                        return

                val seat_index = data.getInt("seat_index")
                val user_balance = data.getInt("user_balance")
                val amount = data.getInt("amount")
                val action_id = data.getInt("action_id")
                val action_money = data.getInt("action_money")
                val collect_money = data.getInt("collect_money")
                val round_money = data.getInt("round_money")

                // If the seat has no match item, the safe call skips the balance update.
                var member = _Bot.gameMatchItems.optJSONObject(seat_index.toString())
                member?.put("user_balance", user_balance)

                val item = _Bot.roundActionHistory.get(seat_index)
                item.actionId = action_id
                item.actionMoney = action_money
                item.collectMoney = collect_money
                item.roundMoney = round_money

                _Bot.roundActionHistory[seat_index] = item

                // getString throws for an unknown id. The name also picks the sound file in lower
                // case, so "Fold" plays "fold.wav".
                val action_name = _game_actions_byid.getString(item.actionId.toString())
                GameHelper.playSoundOnce("${action_name.toLowerCase()}.wav")

                val seat = _Bot.getVisibleIndexedSeat(seat_index, _Seats) as MySeatView
                seat.setUserBalanceAndBetValue(user_balance, item.collectMoney, action_name)
                seat.seatIsTurnOn = false
                // Face state 1 marks a fold and 0 anything else; MySeatView decides how each
                // looks.
                if (item.actionId == GameHelper.get_action_id("Fold"))
                    seat.seatActionFaceState = 1
                else
                    seat.seatActionFaceState = 0

                // On this player's own action, the reported amount replaces the stored total under
                // k_game_amount, which seat selection reads later. All button selections are also
                // cleared, so a preselected action cannot fire on a later turn.
                if(_Bot.mySeatIndex == seat_index) {
                    val gameamount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                    gameamount.put("amount", amount)
                    App.bag.setData(AppKeys.k_game_amount, gameamount)
                    _change_IvStateButtons(null)
                }

                // The pot is the sum of everyone's round money; the buttons are rebuilt from the
                // current bets (false means not blind-based).
                _change_for_ground_allpot()
                _makeGameStatus_ForMyBalance(false)
            }
            "next_player" -> {
                // The old turn seat loses its highlight and the new one gains it; -1 on either
                // side means no seat.
                _Bot.prevTurnToIndex = _Bot.turnToIndex
                if(_Bot.prevTurnToIndex>-1)
                    (_Bot.getVisibleIndexedSeat(_Bot.prevTurnToIndex, _Seats) as MySeatView).seatIsTurnOn = false

                _Bot.turnToIndex = data.getInt("curr_turn_index")
                if(_Bot.turnToIndex>-1) {
                    val visible_seat = _Bot.getVisibleIndexedSeat(_Bot.turnToIndex, _Seats) as MySeatView
                    visible_seat.isMySeat = _Bot.mySeatIndex == _Bot.turnToIndex
                    visible_seat.seatIsTurnOn = true
                }

                // Every player except the one whose turn it is stays locked.
                _Bot.meLock = _Bot.mySeatIndex != _Bot.turnToIndex
                GameHelper.playSoundOnce("set.wav")
                // If a button was preselected before this turn, _clickSelected_IvStateButtons
                // clicks it now, so that action is sent at once.
                if (_Bot.mySeatIndex == _Bot.turnToIndex) {
                    _clickSelected_IvStateButtons()
                }
            }
            "round_ground_cards" -> {
                _let_show_ground_cards(data)
            }
            "round_user_cards" -> {
                // Only seated, playing players draw dealt cards.
                if (_is_if_iam_playing() == false) return
                val seat_index = data.getInt("seat_index")
                val card_index = data.getInt("card_index")
                val card_name = data.getString("card_name")

                val seat = _Bot.getVisibleIndexedSeat(seat_index, _Seats) as MySeatView
                seat.setPlayerHandCards(card_index, card_name, _Bot.mySeatIndex == seat_index, false, false)

                // A card with index 1, or any card once two are held, starts a new list; the list
                // never grows past two names.
                if(card_index == 1 || _my_cards.length() > 1)
                    _my_cards = JSONArray()
                if(_my_cards.length() < 2)
                    _my_cards.put(card_name)

                if (_Bot.mySeatIndex == seat_index)
                    GameHelper.playSoundOnce("card_player.wav")

                // Cards arriving mark the round as running for a player whose flag round_begin
                // left unset.
                if(_Round_Is_Began == false)
                    _Round_Is_Began = true
            }
            "round_end" -> {
                // The round ends for input: the last turn highlight goes off and every seat is
                // locked.
                _Round_Is_Began = false
                _Bot.prevTurnToIndex = _Bot.turnToIndex
                if(_Bot.prevTurnToIndex>-1)
                    (_Bot.getVisibleIndexedSeat(_Bot.prevTurnToIndex, _Seats) as MySeatView).seatIsTurnOn = false
                _Bot.meLock = true

                val first_winner = data.getBoolean("first_winner");
                val winner_match = data.getJSONObject("winner_match");

                val win_result = data.getJSONObject("winner_result");
                val is_winners_draw = data.getBoolean("is_winners_draw");

                val win_bet = data.getInt("winner_bet");
                val is_allin = data.getBoolean("is_allin");
                val is_poker = data.getBoolean("is_poker");

                // Maps a member id to that member's card names. A playing seat with no list, or an
                // empty one, does not reveal; instead the share-card button shows for 5.5 seconds.
                val players_cards = data.getJSONObject("players_cards")
                var draw_i = 0

                // Walks every seat index; inactive, empty or non-playing seats are skipped. In a
                // do-while, continue still runs the i++ condition, so the loop advances.
                var i = 0
                val i_length = _Bot.gameMatchIndexes.length() - 1;
                if(i_length>=0)
                do {
                    val member_is_active = _Bot.gameMatchIndexes.getBoolean(i)
                    val member = _Bot.gameMatchItems.optJSONObject(i.toString())
                    if(member_is_active == false || member == null || member.getInt("state_id") != GameBot.state_playing )
                        continue

                    val cards = players_cards.optJSONArray(member.getInt("id").toString())
                    if (null == cards || cards.length() <= 0) {
                        timeCardVisibleFunc()
                        continue
                    }

                    // Counts seats whose cards were revealed; the full winner text needs at least
                    // two.
                    draw_i++
                    var j = 0
                    val j_length = cards.length() - 1
                    if(j_length>=0)
                    do  {
                        val seat_index = member.getInt("seat_index")
                        val card_index = j + 1
                        val card_name = cards.getString(j)
                        val winer_seat_index = winner_match.getInt("seat_index")

                        val seatview = _Bot.getVisibleIndexedSeat(seat_index, _Seats) as MySeatView

                        var isWinHand = false
                        // If Draw Equals seat: show hands
                        if (is_winners_draw) {
                            // In a draw every revealed seat is checked against win_hands. Matching
                            // cards get true in the fourth argument of setPlayerHandCards and the
                            // rest get true in the fifth; otherwise only the winner seat gets this
                            // treatment.
                            val win_hands = data.getJSONArray("win_hands")
                            val _length = win_hands.length()
                            for (_i in 0 until _length) {
                                if (win_hands.get(_i) == card_name) {
                                    seatview.setPlayerHandCards(card_index, card_name, true, true, false)
                                    isWinHand = true
                                }
                            }
                            if (isWinHand == false)
                                seatview.setPlayerHandCards(card_index, card_name, true, false, true)
                        }
                        else {
                            // win_hands is read only when present and non-null; other seats show
                            // their cards with both flags false.
                            if (winer_seat_index == seat_index && !data.isNull("win_hands")) {
                                val win_hands = data.getJSONArray("win_hands")
                                val _length = win_hands.length()
                                for (_i in 0 until _length)
                                    if (win_hands.get(_i) == card_name) {
                                        seatview.setPlayerHandCards(card_index, card_name, true, true, false)
                                        isWinHand = true
                                    }
                                if (isWinHand == false)
                                    seatview.setPlayerHandCards(card_index, card_name, true, false, true)
                            } else {
                                seatview.setPlayerHandCards(card_index, card_name, true, false, false)
                            }

                            // For a poker win with poker_data, the name and the amount with the
                            // currency symbol fill the overlay that timeWinnerPokerFunc shows for
                            // 4 seconds. This runs once per revealed card, and each run starts
                            // another timer.
                            if (is_poker && !data.isNull("poker_data")) {
                                var poker_text_data = data.optJSONObject("poker_data");

                                val name: String = poker_text_data.optString("username");
                                val money: String = poker_text_data.optString("amount");
                                val name_field: TextView = findViewById(R.id.name_field)
                                name_field.text = name
                                val money_field: TextView = findViewById(R.id.money_field)
                                money_field.text = "${money}${getString(R.string.symbol_mnt)}"
                                timeWinnerPokerFunc()
                            }
                        }

                        if(j == j_length)
                            break

                    } while (j++ < j_length);

                } while (i++ < i_length);

                // Underscores in the hand name become spaces for display; an empty name is left as
                // it is.
                var win_hand_name = win_result.optString("name")
                if (!AppHelper.isEmpty(win_hand_name))
                    win_hand_name = win_hand_name.replace('_', ' ')
                val win_by_kicker = win_result.optBoolean("bykicker")

                val winer_seat_index = winner_match.getInt("seat_index")
                val winer_money = winner_match.getInt("user_balance")

                // winner_match replaces the stored match item for the winner seat, so later
                // balance reads get the balance after the win.
                _Bot.gameMatchItems.put(winer_seat_index.toString(), winner_match)

                val visible_winner_seat = _Bot.getVisibleIndexedSeat(winer_seat_index, _Seats) as MySeatView
                visible_winner_seat.setUserBalanceAndBetValue(winer_money, win_bet)

                // The winner is announced once per round. In a draw no seat is marked and the text
                // names the shared hand; otherwise the seat is marked only when first_winner is
                // set.
                if (_Round_Winner_Is_Showed == false) {
                    if (is_winners_draw) {
                        visible_winner_seat.seatIsWinner = false

                        // show = flag to forbid showing this message once again
                        _Round_Winner_Is_Showed = true

                        // Draw equal
                        val tv_ground_description: MyStrokeTextView = findViewById(R.id.tv_ground_description)
                        tv_ground_description.text = "${getString(R.string.str_equals)} ( $win_hand_name )"

                        GameHelper.playSoundOnce("wonu.wav")
                    } else {
                        visible_winner_seat.seatIsWinner = first_winner
                        if (visible_winner_seat.seatIsWinner) {
                            _Round_Winner_Is_Showed = true

                            val win_player = _Bot.gameMatchPlayers.getJSONObject(winer_seat_index.toString())
                            val win_player_name = win_player.getString("username")

                            // The full winner line needs five ground cards and at least two
                            // revealed hands; otherwise placeholder dots show. For example, if
                            // everyone folds after three ground cards, the count is 3 and "....."
                            // appears. A kicker win shows "+high card" instead of the hand name,
                            // and an all-in round adds " a ".
                            if (_ground_cards_turned_count >= 5) {
                                if (draw_i >= 2) {
                                    val tv_ground_description: MyStrokeTextView = findViewById(R.id.tv_ground_description)
                                    tv_ground_description.text = "Ялагч ( $win_player_name * ${if (win_by_kicker) "+high card" else win_hand_name} )${if (is_allin) " a " else ""}"
                                } else {
                                    val tv_ground_description: MyStrokeTextView = findViewById(R.id.tv_ground_description)
                                    tv_ground_description.text = ".."
                                }
                            } else {
                                val tv_ground_description: MyStrokeTextView = findViewById(R.id.tv_ground_description)
                                tv_ground_description.text = "....."
                            }

                            // A different sound plays when the winner is this player.
                            if (_Bot.mySeatIndex == winer_seat_index)
                                GameHelper.playSoundOnce("woni.wav")
                            else
                                GameHelper.playSoundOnce("wonu.wav")
                        }
                    }
                }

                // After five ground cards, each ground slot whose card is in win_hands gets a
                // border and every other slot is dimmed. visibleWinnerHands counts slots from 1,
                // hence ground_index + 1.
                if (!data.isNull("win_hands") && players_cards.length() > 0 ) {
                    if (_ground_cards_turned_count >= 5) {
                        val win_hands = data.getJSONArray("win_hands")
                        var len = _ground_data.length()
                        for (ground_index in 0 until len) {
                            var win_found_neg = false
                            val _length = win_hands.length()
                            for (_i in 0 until _length) {
                                if (_ground_data.get(ground_index) == win_hands.get(_i)) {
                                    visibleWinnerHands(ground_index + 1, false)
                                    win_found_neg = true
                                }
                            }
                            if (win_found_neg == false) visibleWinnerHands(ground_index + 1, true)
                        }
                    }
                }

                // Leave from room
                if(enableExit) timeFunc()

                // The waiting reset clears positions and both round flags, so _Round_Is_End has to
                // be set after it; set before, it would be undone.
                _makeGameStatus_ForWaitingPlayer()
                _Round_Is_End = true
            }
            "round_passed" -> {
                // Rebuilds a round from a full snapshot. round_state 0 or 1 marks the round as
                // running; any other value marks it ended.
                _make_for_round_history_list() // Keep empty action history
                _clear_game_ground_layout() // Clear ground, cards, bets
                _clear_game_status_layout() // Clear button states

                val round_state = data.getInt("round_state")
                if (round_state == 0 || round_state == 1) {
                    _Round_Is_Began = true
                    _Round_Is_End = false // ( 5 cards closed )
                    _Round_Winner_Is_Showed = false // ( if true winner seats not visible )
                }
                else {
                    _Round_Is_Began = false
                    _Round_Is_End = true
                }

                // { Game Methods }
                _Bot.dealerToIndex = data.getInt("curr_dealer_index")
                _Bot.smallBlindIndex = data.getInt("curr_smallb_index")
                _Bot.bigBlindIndex = data.getInt("curr_bigb_index")
                _Bot.turnToIndex = data.getInt("curr_turn_index")

                // Action History, Props
                val seat_actions = data.getJSONArray("rah_list")
                // Each rah_list entry names its seat by "index"; seats not listed keep the zeros
                // from the history reset above.
                var i = 0
                var i_length = seat_actions.length() - 1
                if(i_length >= 0)
                do  {
                    val seat_action = seat_actions.getJSONObject(i)
                    val seat_index = seat_action.getInt("index")
                    val item = _Bot.roundActionHistory.get(seat_index)

                    item.actionId = seat_action.getInt("action_id")
                    item.actionMoney = seat_action.getInt("action_money")
                    item.collectMoney = seat_action.getInt("collect_money")
                    item.roundMoney = seat_action.getInt("round_money")

                    _Bot.roundActionHistory[seat_index] = item
                } while (i++ < i_length);

                // Redraws the ground cards from the same message, which also zeroes the collected
                // bets of the earlier street.
                _let_show_ground_cards(data)

                // If all five ground cards are already out, the winner display counts as done, so
                // a round_end for this round adds no winner text or sound.
                if(_ground_cards_turned_count >= 5 && _Round_Winner_Is_Showed == false)
                    _Round_Winner_Is_Showed = true

                // -1 balances keep the balances already stored in the match items.
                _change_for_allseat_property(-1, -1)
                _change_for_ground_allpot()

                _makeGameStatus_ForMyBalance(true)
                _makeSeat_ForGameStates()
            }
        }
    }

    /**
     * Waits 5 s before leaving, unless back cancelled the exit meanwhile; onTick does nothing.
     */
    private fun timeFunc(): Unit {
        val timer = object: CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                if (enableExit) _exitFromRoom()
            }
        }
        timer.start()
    }

    /**
     * Shows the poker-winner overlay and hides it after 4 seconds; onTick does nothing. Any play
     * message also hides it early at the top of _route_GamePlay.
     */
    private fun timeWinnerPokerFunc(): Unit {
        val poker_type: ImageView = findViewById(R.id.winner_view)
        poker_type.visibility = View.VISIBLE
        val coin: ImageView = findViewById(R.id.winner_coin)
        coin.visibility = View.VISIBLE
        val text: LinearLayout = findViewById(R.id.poker_text)
        text.visibility = View.VISIBLE
        val timer = object: CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                val poker_type: ImageView = findViewById(R.id.winner_view)
                poker_type.visibility = View.GONE
                val coin: ImageView = findViewById(R.id.winner_coin)
                coin.visibility = View.GONE
                val text: LinearLayout = findViewById(R.id.poker_text)
                text.visibility = View.GONE
            }
        }
        timer.start()
    }

    /**
     * Shows the share-card button, then after 5.5 seconds unchecks its checkbox and hides it
     * again. round_end can call this once per seat without cards, and each call starts its own
     * timer.
     */
    private fun timeCardVisibleFunc(): Unit {
        val card_visible: LinearLayout = findViewById(R.id.share_card_button)
        card_visible.visibility = View.VISIBLE
        val timer = object: CountDownTimer(5500, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                val chk: CheckBox = findViewById(R.id.checkbox)
                chk.setChecked(false)
                val card_visible: LinearLayout = findViewById(R.id.share_card_button)
                card_visible.visibility = View.GONE
            }
        }
        timer.start()
    }

    // Highest round sum among the seats
    private fun _get_previously_max_betsum(): Int {
        // Starts from 0, so an empty or all-zero history gives 0. For example, round money of 50,
        // 100 and 0 gives 100.
        var maxbet = 0
        var i = 0
        val i_length = _Bot.roundActionHistory.size - 1
        if(i_length>=0)
        do  {
            val item = _Bot.roundActionHistory.get(i)
            if (maxbet < item.roundMoney)
                maxbet = item.roundMoney
        } while (i++ < i_length);

        return maxbet
    }

    // Highest collected sum among the seats
    private fun _get_previously_collect_betsum(): Int {
        // Same scan as the round sum but over collected money, which
        // _clear_previously_collected_bets zeroes when ground cards are shown; the raise floor
        // uses it.
        var maxbet = 0
        var i = 0
        val i_length = _Bot.roundActionHistory.size - 1
        if(i_length>=0)
        do  {
            val item = _Bot.roundActionHistory.get(i)
            if (maxbet < item.collectMoney)
                maxbet = item.collectMoney
        } while (i++ < i_length);

        return maxbet
    }

    // Make available props for my game state
    private fun _makeGameStatus_ForMyBalance(isInitBlind: Boolean): Unit {
        // Rebuilds the five action buttons for this player: it works out the call amount, then the
        // minimum raise, then the slider range. Nothing changes when this player is not playing.
        if (_is_if_iam_playing() == false)
            return

        // Hides the waiting panel that _clear_game_status_layout shows.
        findViewById<RelativeLayout>(R.id.betstate_status_layout).visibility = View.GONE

        val my_balance = _Bot.gameMatchItems.getJSONObject(_Bot.mySeatIndex.toString()).getInt("user_balance")
        var history_item = _Bot.roundActionHistory.get(_Bot.mySeatIndex)
        // After a fold, only the waiting panel remains.
        if (history_item.actionId == _game_actions.getInt("Fold")) {
            _clear_game_status_layout()
            return
        }

        val max_roundMoney = _get_previously_max_betsum()
        val my_roundMoney = history_item.roundMoney

        // With blinds of 50/100, at the start of a round the small-blind seat owes 50, the
        // big-blind seat owes 0 and everyone else owes 100. Later the amount is the gap to the top
        // round bet: a max of 300 against this seat's 100 gives 200.
        if (isInitBlind) {
            if (_Bot.smallBlindIndex == _Bot.mySeatIndex )
                _betCallBlind = _bigBlind - _smallBlind
            else {
                if (_Bot.bigBlindIndex == _Bot.mySeatIndex)
                    _betCallBlind = 0
                else
                    _betCallBlind = _bigBlind

            }
        } else
            _betCallBlind = Math.abs(max_roundMoney - my_roundMoney)

        // ( fold state: always true )
        findViewById<RelativeLayout>(R.id.btn_betstate_fold).visibility = View.VISIBLE

        // ( check state )
        if (_betCallBlind == 0)
            // Check appears only when nothing is owed.
            findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.VISIBLE
        else {
            findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStateCheck).isSelected = false
        }

        // ( call state )
        if (_betCallBlind > 0 && _betCallBlind < my_balance) {
            // Call appears only when the amount owed is above 0 and below the balance; a hidden
            // button also loses its preselection.
            findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvStateCallMoney).text = AppHelper.formatMoney(_betCallBlind)
        } else {
            findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStateCall).isSelected = false
        }

        // ( raise state )
        if (_betCallBlind == 0) {
            // With nothing owed the minimum raise is one big blind. With less than a big blind
            // owed it is 2 × big blind minus the owed amount (big blind 100 and 50 owed gives
            // 150). Otherwise it is twice the highest collected bet (300 gives 600).
            _betCallBlind_ToRaise = _bigBlind
        } else {
            _betCallBlind_ToRaise = if (_betCallBlind < _bigBlind) {
                _bigBlind - _betCallBlind + _bigBlind
            } else {
                _get_previously_collect_betsum() * 2
            }
        }
        // Raise appears only while the minimum raise is below the balance; all-in takes over
        // otherwise.
        if (_betCallBlind_ToRaise < my_balance) {
            findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.VISIBLE

            val toRaiseMaxRange = my_balance - _betCallBlind_ToRaise
            // Whole big-blind steps that fit above the minimum raise. The Int division drops the
            // fraction, e.g. 350 / 100 = 3. _bigBlind must be non-zero here, or the division
            // throws.
            val toRaiseBounds = toRaiseMaxRange / _bigBlind
            _betCallBlind_ToRaiseAdded = toRaiseMaxRange - _bigBlind * toRaiseBounds // 250 - 100 * 2 = 50
            // Each step is one big blind above the minimum raise, with one more step when a
            // remainder exists. With a balance of 1000, a minimum of 150 and a big blind of 100,
            // the range is 850, giving 8 whole steps, a remainder of 50 and a maximum of 9.
            findViewById<SeekBar>(R.id.sb_raise_range).max =
                toRaiseBounds + (if (_betCallBlind_ToRaiseAdded > 0) 1 else 0)

            // The explicit call refreshes the labels even when progress was already 0, since
            // setting an unchanged progress does not notify the listener.
            findViewById<SeekBar>(R.id.sb_raise_range).progress = 0
            _callChange_RaiseProgress(findViewById<SeekBar>(R.id.sb_raise_range), 0)
        } else{
            findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStateRaise).isSelected = false

            findViewById<SeekBar>(R.id.sb_raise_range).max = 0
            findViewById<SeekBar>(R.id.sb_raise_range).progress = 0
        }
        findViewById<SeekBar>(R.id.sb_raise_range).invalidate()

        // ( all in state )
        if (my_balance > 0 && my_balance <= _betCallBlind_ToRaise) {
            // All-in appears for a positive balance no greater than the minimum raise, which for
            // any positive balance is exactly when the raise button is hidden.
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvStateAllinMoney).text = AppHelper.formatMoney(my_balance)
        } else{
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.GONE
            findViewById<ImageView>(R.id.ivStateAllin).isSelected = false
        }
    }

    /**
     * Returns the table to waiting: buttons are hidden, the dealer, blind and turn indexes become
     * -1, and both round flags are cleared.
     */
    private fun _makeGameStatus_ForWaitingPlayer(): Unit {
        _clear_game_status_layout()

        _Bot.dealerToIndex = -1
        _Bot.smallBlindIndex = -1
        _Bot.bigBlindIndex = -1
        _Bot.turnToIndex = -1
        _Bot.prevTurnToIndex = -1

        _Round_Is_Began = false
        _Round_Is_End = false
    }

    /**
     * A true visibility reveals the listed cards on the named seat, numbering them from 1. False
     * only hides the room message. Either way enableShare is cleared so sharing can happen again.
     */
    private fun _letCardVisibleFunc(data: JSONObject): Unit {
        if (data.optBoolean("visibility")) {
            val cards = data.optJSONArray("cards")
            val member_index = data.optInt("seat_index")
            val seat = _Bot.getVisibleIndexedSeat(member_index, _Seats) as MySeatView
            var j = 0
            val j_length = cards.length() - 1
            if (j_length >= 0)
            do  {
                val card_index = j + 1
                val card_name = cards.get(j)
                seat.visibleRequestedCards(card_index, card_name.toString())
            } while (j++ < j_length);
        }
        else {
            val visibleMessage: MyStrokeTextView = findViewById(R.id.tv_room_message)
            visibleMessage.visibility = View.GONE
        }
        enableShare = false
    }

    /**
     * Sends this seat's index and current hole cards with visibility set; the share button calls
     * it only when two cards are held.
     */
    private fun _sendCardVisibility(): Unit {
        var data = JSONObject()
        data.put("seat_index", _Bot.mySeatIndex)
        data.put("cards", _my_cards)
        data.put("visibility", true)
        _Bot.sendUserCardVisibilty(data)
    }

    // Show seat status each owners of chairs
    private fun _makeSeat_ForGameStates(): Unit {
        // Seats that are inactive, empty or observing are drawn as open seats and counted. If at
        // most one seated player is left, the table returns to waiting; for example, 9 indexes
        // with 8 open seats leave 1 player.
        var invisibleCount = 0

        var i = 0;
        val i_length = _Bot.gameMatchIndexes.length() - 1;
        if(i_length >= 0)
        do {
            val seat = _Bot.getVisibleIndexedSeat(i, _Seats) as MySeatView
            val member_is_active = _Bot.gameMatchIndexes.getBoolean(i)
            val player = _Bot.gameMatchPlayers.optJSONObject(i.toString())
            val item = _Bot.gameMatchItems.optJSONObject(i.toString())

            // Seated players are drawn with the username and avatar taken from the player record
            // at the same index.
            if (member_is_active && item != null && item.getInt("state_id") > GameBot.state_observer) {
                val username = player.getString("username")
                val avatarname = GameHelper.getAvatarNameOfPlayer(player)

                seat.changeGameState(username, avatarname, item)
            } else {
                invisibleCount++
                seat.changeGameStateObserver()
            }

        } while (i++ < i_length);
        var playersCount = (_Bot.gameMatchIndexes.length() - invisibleCount)
        if (playersCount <= 1)
            _makeGameStatus_ForWaitingPlayer()
    }

    ///* UI Methods
    private fun _clear_game_status_layout(): Unit {
        // Hides every action button and the raise slider, and shows the waiting panel in their
        // place.
        findViewById<RelativeLayout>(R.id.btn_betstate_fold).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_check).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_call).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_raise).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.btn_betstate_allin).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.betstate_raise_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.betstate_status_layout).visibility = View.VISIBLE
    }

    private fun _clear_game_ground_layout(): Unit {
        // Resets the pot text, puts the placeholder back in all five ground slots, undoes the
        // border and dimming set by visibleWinnerHands, and resets the turned count. _ground_data
        // keeps its names until new cards overwrite them.
        findViewById<TextView>(R.id.tv_ground_allbet).text = "0"

        findViewById<ImageView>(R.id.ground_card1).setImageDrawable(png_groundCardTraceDrawable)
        findViewById<ImageView>(R.id.ground_card2).setImageDrawable(png_groundCardTraceDrawable)
        findViewById<ImageView>(R.id.ground_card3).setImageDrawable(png_groundCardTraceDrawable)
        findViewById<ImageView>(R.id.ground_card4).setImageDrawable(png_groundCardTraceDrawable)
        findViewById<ImageView>(R.id.ground_card5).setImageDrawable(png_groundCardTraceDrawable)

        findViewById<ImageView>(R.id.ground_card1).setBackgroundResource(0)
        // A color filter of 0 is a fully transparent tint, so the dimming no longer shows.
        findViewById<ImageView>(R.id.ground_card1).setColorFilter(0)
        findViewById<ImageView>(R.id.ground_card2).setBackgroundResource(0)
        findViewById<ImageView>(R.id.ground_card2).setColorFilter(0)
        findViewById<ImageView>(R.id.ground_card3).setBackgroundResource(0)
        findViewById<ImageView>(R.id.ground_card3).setColorFilter(0)
        findViewById<ImageView>(R.id.ground_card4).setBackgroundResource(0)
        findViewById<ImageView>(R.id.ground_card4).setColorFilter(0)
        findViewById<ImageView>(R.id.ground_card5).setBackgroundResource(0)
        findViewById<ImageView>(R.id.ground_card5).setColorFilter(0)

        findViewById<ImageView>(R.id.ground_card1).setPadding(0, 0, 0, 0)
        findViewById<ImageView>(R.id.ground_card2).setPadding(0, 0, 0, 0)
        findViewById<ImageView>(R.id.ground_card3).setPadding(0, 0, 0, 0)
        findViewById<ImageView>(R.id.ground_card4).setPadding(0, 0, 0, 0)
        findViewById<ImageView>(R.id.ground_card5).setPadding(0, 0, 0, 0)

        findViewById<MyStrokeTextView>(R.id.tv_ground_description).text = "."

        _ground_cards_turned_count = 0
    }

    //@Draw --- Removes previously collected bets
    private fun _clear_previously_collected_bets(): Unit {
        // Zeroes every seat's collected money so the bets of the street before disappear from the
        // seats. Round money is kept, so the pot total stays. Playing seats redraw with their
        // balance and action label.
        var i = 0
        val i_length = _Bot.roundActionHistory.size - 1
        if(i_length>=0)
        do  {
            val item = _Bot.roundActionHistory.get(i)
            item.collectMoney = 0 // Clear item's collected sum

            // set update history to Bot
            _Bot.roundActionHistory[i] = item

            // Update user collected balance text for seats
            val member = _Bot.gameMatchItems.optJSONObject(i.toString())
            if (member != null && member.getInt("state_id") == GameBot.state_playing) {
                val user_balance = member.getInt("user_balance")
                // optString returns an empty name for an unknown id, so the seat label is then
                // blank.
                val action_name = _game_actions_byid.optString(item.actionId.toString())
                if (AppHelper.isEmpty(action_name)) item.actionId.toString()

                val seat = _Bot.getVisibleIndexedSeat(i, _Seats) as MySeatView
                seat.setUserBalanceAndBetValue(user_balance, item.collectMoney, action_name)
                seat.seatIsTurnOn = false
            }

        } while (i++ < i_length);
    }

    /**
     * "ground_cards" lists objects with a 1-based card_index and a card_name. Each card is stored
     * at slot index − 1 and drawn. The sound plays once per message, and an empty list only clears
     * the bets.
     */
    private fun _let_show_ground_cards(data: JSONObject): Unit {
        _clear_previously_collected_bets() // Clear previously collected bets

        val ground_cards = data.getJSONArray("ground_cards")

        if (ground_cards.length() > 0) {
            var i = 0;
            var i_length = ground_cards.length() - 1
            do {
                val jcard = ground_cards.getJSONObject(i)
                val index = jcard.getInt("card_index")
                val name = jcard.getString("card_name")

                _ground_data.put(index - 1, name)

                _change_for_ground_cards_turn(index, name)
            } while (i++ < i_length);

            GameHelper.playSoundOnce("card_ground.wav")
        }
    }

    //@Draw --- Shows the turned ground card in its slot
    private fun _change_for_ground_cards_turn(card_index: Int, card_name: String): Unit {
        // Tracks the highest index seen: a flop of 1, 2 and 3 leaves 3, and a turn card of 4
        // raises it to 4.
        if (_ground_cards_turned_count <= card_index)
            _ground_cards_turned_count = card_index

        // The asset path is built as images/cards/card_<name>.png and scaled by 3. An index
        // outside 1 to 5 loads the bitmap but shows nothing.
        val bitmap = ResourceHelper.getBitmapFromAssetWithScale("images/cards/card_" + card_name + ".png", App.context.getAssets(), 3f, 3f)
        when(card_index) {
            1 -> {
                findViewById<ImageView>(R.id.ground_card1).setImageBitmap(bitmap)
            }
            2 -> {
                findViewById<ImageView>(R.id.ground_card2).setImageBitmap(bitmap)
            }
            3 -> {
                findViewById<ImageView>(R.id.ground_card3).setImageBitmap(bitmap)
            }
            4 -> {
                findViewById<ImageView>(R.id.ground_card4).setImageBitmap(bitmap)
            }
            5 -> {
                findViewById<ImageView>(R.id.ground_card5).setImageBitmap(bitmap)
            }
        }

        findViewById<LinearLayout>(R.id.ground_cards_layout).invalidate()
    }

    /**
     * Takes a 1-based slot. Dimming lays a translucent black tint over the card; a border uses 2
     * px of padding so the card_border background shows around the image.
     * _clear_game_ground_layout undoes both.
     */
    private fun visibleWinnerHands(card_index: Int, opacity_black: Boolean): Unit {
        when(card_index) {
            1 -> {
                if (opacity_black)
                    // Draw semi transparent black background
                    findViewById<ImageView>(R.id.ground_card1).setColorFilter(ContextCompat.getColor(this, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                else {
                    // Border
                    findViewById<ImageView>(R.id.ground_card1).setPadding(2, 2, 2, 2)
                    findViewById<ImageView>(R.id.ground_card1).setBackgroundResource(R.drawable.card_border)
                }
            }
            2 -> {
                if (opacity_black)
                    // Draw semi transparent black background
                    findViewById<ImageView>(R.id.ground_card2).setColorFilter(ContextCompat.getColor(this, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                else {
                    // Border
                    findViewById<ImageView>(R.id.ground_card2).setPadding(2, 2, 2, 2)
                    findViewById<ImageView>(R.id.ground_card2).setBackgroundResource(R.drawable.card_border)
                }
            }
            3 -> {
                if (opacity_black)
                    // Draw semi transparent black background
                    findViewById<ImageView>(R.id.ground_card3).setColorFilter(ContextCompat.getColor(this, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                else {
                    // Border
                    findViewById<ImageView>(R.id.ground_card3).setPadding(2, 2, 2, 2)
                    findViewById<ImageView>(R.id.ground_card3).setBackgroundResource(R.drawable.card_border)
                }
            }
            4 -> {
                if (opacity_black)
                    // Draw semi transparent black background
                    findViewById<ImageView>(R.id.ground_card4).setColorFilter(ContextCompat.getColor(this, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                else {
                    // Border
                    findViewById<ImageView>(R.id.ground_card4).setPadding(2, 2, 2, 2)
                    findViewById<ImageView>(R.id.ground_card4).setBackgroundResource(R.drawable.card_border)
                }
            }
            5 -> {
                if (opacity_black)
                    // Draw semi transparent black background
                    findViewById<ImageView>(R.id.ground_card5).setColorFilter(ContextCompat.getColor(this, R.color.blackTrans), PorterDuff.Mode.SRC_ATOP)
                else {
                    // Border
                    findViewById<ImageView>(R.id.ground_card5).setPadding(2, 2, 2, 2)
                    findViewById<ImageView>(R.id.ground_card5).setBackgroundResource(R.drawable.card_border)
                }
            }
        }

        findViewById<LinearLayout>(R.id.ground_cards_layout).invalidate()
    }

    private fun _change_for_ground_allpot(): Unit {
        // Sums every seat's round money: blinds of 50 and 100 with no other bets show the pot as
        // 150, formatted by AppHelper.formatMoney.
        var allbets = 0
        var i = 0
        val i_length = _Bot.roundActionHistory.size - 1
        if(i_length >=0)
        do  {
            val item = _Bot.roundActionHistory.get(i)
            allbets += item.roundMoney
        } while (i++ < i_length);

        findViewById<TextView>(R.id.tv_ground_allbet).text = "Pot:" + AppHelper.formatMoney(allbets)
    }

    // Refresh dealer, blind and balance props of every seat, starting after the dealer
    private fun _change_for_allseat_property(user_balance_s: Int, user_balance_b: Int): Unit {
        // Starts at the seat after the dealer, wrapping to 0 past the end, and stops once the
        // dealer seat itself has been handled. For 9 seats with the dealer at 8, it visits 0
        // through 8. Every seat's flags and bet text are reset on the way.
        var i = if (_Bot.dealerToIndex + 1 >= _Bot.gameMatchIndexes.length()) 0 else _Bot.dealerToIndex + 1
        do {
            val seat = _Bot.getVisibleIndexedSeat(i, _Seats) as MySeatView

            var user_balance: Int
            seat.seatIsDealer = i == _Bot.dealerToIndex
            seat.seatIsSmallBlind = i == _Bot.smallBlindIndex
            seat.seatIsBigBlind = i == _Bot.bigBlindIndex
            seat.seatIsTurnOn = false
            seat.seatIsWinner = false
            seat.seatBetText = ""
            seat.seatActionFaceState = 0

            val member = _Bot.gameMatchItems.optJSONObject(i.toString())
            if (member != null) {
                seat.seatStateId = member.getInt("state_id")
                user_balance = member.getInt("user_balance")
                // A blind balance of -1 keeps the stored balance. Blind seats show their blind
                // with an "SB" or "BB" label; others show a bet of 0.
                if (i == _Bot.smallBlindIndex) {
                    if (user_balance_s > -1) {
                        user_balance = user_balance_s
                        member.put("user_balance", user_balance_s)
                    }
                    seat.setUserBalanceAndBetValue(user_balance, _smallBlind, "SB")
                } else {
                    if (i == _Bot.bigBlindIndex) {
                        if (user_balance_b > -1) {
                            user_balance = user_balance_b
                            member.put("user_balance", user_balance_b)
                        }
                        seat.setUserBalanceAndBetValue(user_balance, _bigBlind, "BB")
                    } else
                        seat.setUserBalanceAndBetValue(user_balance, 0)
                }

                // Every seat gets the same isMySeat value: whether the current turn is this
                // player's.
                seat.isMySeat = _Bot.mySeatIndex == _Bot.turnToIndex
                seat.seatIsTurnOn = i == _Bot.turnToIndex
            }

            // Go to next index
            if (i == _Bot.dealerToIndex)
                break
            if (++i >= _Bot.gameMatchIndexes.length()) i = 0

        } while (true);

        // After the refresh only the seat whose turn it is can act.
        _Bot.meLock = _Bot.mySeatIndex != _Bot.turnToIndex
    }

    // Make Null for History Items
    private fun _make_for_round_history_list(): Unit {
        // Capacity comes from _RoomInfo, so roundActionHistory must hold at least that many
        // entries; every entry is zeroed in place.
        val i_length = _RoomInfo!!.getInt("capacity") - 1
        var i = 0
        if(i_length >= 0) do {
            val item = _Bot.roundActionHistory.get(i)

            item.actionId = 0
            item.actionMoney = 0
            item.collectMoney = 0
            item.roundMoney = 0

            _Bot.roundActionHistory[i] = item
        } while (i++ < i_length)
    }

    ///* Helping functions
    private fun _is_if_iam_playing(): Boolean {
        // Requires a seat index, a playing state in _Bot, and a match item at that seat that is
        // also playing.
        if (_Bot.mySeatIndex < 0 || _Bot.myMatchStateId != GameBot.state_playing)
            return false

        val iamPlayer = _Bot.gameMatchItems.optJSONObject(_Bot.mySeatIndex.toString())
        if (iamPlayer == null || iamPlayer.getInt("state_id") != GameBot.state_playing)
            return false

        return true
    }

    /**
     * Given to every seat; the payload is the clicked seat's index.
     */
    val OnClickToSeatEvent: OnFireEventListener =
        object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                this@NineTableActivity._clickSeat_ToGameStateWaiting(any as Int)
                return false
            }
        }

    val OnTurnTimeIsOverEvent: OnFireEventListener =
        object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                // When a seat's turn timer runs out, acting stays locked until the server moves
                // the turn.
                this@NineTableActivity._Bot.meLock = true // Lock acting
                return false
            }
        }

    private fun _clickSelected_IvStateButtons(): Unit {
        // Clicks the first selected button in the order fold, check, call, raise, all-in. At most
        // one is selected, since _change_IvStateButtons clears the others.
        if (findViewById<ImageView>(R.id.ivStateFold).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_fold).callOnClick()
        }
        else
        if (findViewById<ImageView>(R.id.ivStateCheck).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_check).callOnClick()
        } else
        if (findViewById<ImageView>(R.id.ivStateCall).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_call).callOnClick()
        } else
        if (findViewById<ImageView>(R.id.ivStateRaise).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_raise).callOnClick()
        } else
        if (findViewById<ImageView>(R.id.ivStateAllin).isSelected) {
            findViewById<RelativeLayout>(R.id.btn_betstate_allin).callOnClick()
        }
    }

    private fun _change_IvStateButtons(iv : ImageView?): Unit {
        // Tapping an unselected button clears all and selects it, tapping a selected one deselects
        // only it, and null clears all. When it is not this player's turn the send is refused, so
        // the tap remains a preselection that next_player fires.
        val isSelected = if (iv != null) iv.isSelected else false
        if (isSelected == false) {
            findViewById<ImageView>(R.id.ivStateFold).isSelected = false
            findViewById<ImageView>(R.id.ivStateCheck).isSelected = false
            findViewById<ImageView>(R.id.ivStateCall).isSelected = false
            findViewById<ImageView>(R.id.ivStateRaise).isSelected = false
            findViewById<ImageView>(R.id.ivStateAllin).isSelected = false
        }
        if (iv != null)
            iv.isSelected = !isSelected
    }

    private fun _callChange_RaiseProgress(seekbar: SeekBar, progress: Int): Unit {
        var progressValue = 0

        // With a maximum of 9, a minimum of 150, a big blind of 100 and a remainder of 50, step 0
        // gives 150, step 3 gives 450, and the last step gives 150 + 8 × 100 + 50 = 1000, the
        // whole balance. A maximum of 0 shows 0.
        if (seekbar.max > 0) {
            if (progress == seekbar.max) // if last index
                progressValue = _betCallBlind_ToRaise + (findViewById<SeekBar>(R.id.sb_raise_range).max - (if (_betCallBlind_ToRaiseAdded > 0) 1 else 0)) * _bigBlind + _betCallBlind_ToRaiseAdded
            else {
                if (progress == 0)
                    progressValue = _betCallBlind_ToRaise
                else
                    progressValue = _betCallBlind_ToRaise + progress * _bigBlind
            }
        }
        findViewById<TextView>(R.id.tv_raise_value).text = AppHelper.formatMoney(progressValue)
        findViewById<TextView>(R.id.tvStateRaiseMoney).text = AppHelper.formatMoney(progressValue)
        // The tag keeps the formatted total that the raise button parses back.
        findViewById<TextView>(R.id.tvStateRaiseMoney).tag = AppHelper.formatMoney(progressValue)

        val member_iam = _Bot.gameMatchItems.optJSONObject(_Bot.mySeatIndex.toString())
        if (member_iam != null) {
            // Once the total reaches this player's balance the title becomes all-in, and that
            // title is sent as the action name.
            if (member_iam.getInt("user_balance") <= progressValue)
                findViewById<TextView>(R.id.tvStateRaiseTitle).text = getString(R.string.str_allin)
            else
                findViewById<TextView>(R.id.tvStateRaiseTitle).text = getString(R.string.str_raise)
        }
    }

    private fun _clickSeat_ToGameStateWaiting(ndx: Int): Unit {
        // Only an observer clicking an empty seat can sit. Without enough total money an alert
        // shows; otherwise a dialog picks a buy-in and a waiting-state request is sent. The
        // callback checks the state again, since it may have changed while the dialog was open.
        val seat_iam = _Bot.gameMatchItems.optJSONObject(ndx.toString())
        if (seat_iam == null && _Bot.myMatchStateId == GameBot.state_observer) {
            val required_balance = _RoomInfo?.getInt("required_balance")
            if(required_balance != null) {
                val userbalance = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                val amount = userbalance.getInt("amount")
                if(amount < required_balance)
                    ViewDialog.showAlertMessageDialog(this, getString(R.string.sysmsg_warning), getString(R.string.msg_money_is_required))
                else
                    ViewDialog.showSelUserBalanceDialog(this, required_balance, amount, object: OnFireEventListener {
                        override fun onFire(v: View?, any: Any?): Boolean {
                            if (this@NineTableActivity._Bot.myMatchStateId > GameBot.state_observer)
                                return false
                            //set game props
                            var userbalance = (any as JSONObject).getInt("user_balance")
                            var data = JSONObject()
                            data.put("seat_index", ndx)
                            data.put("user_balance", userbalance)
                            data.put("state_id", GameBot.state_waiting)

                            this@NineTableActivity._Bot.sendGameState(data)

                            return true
                        }
                    })
            }
        }
    }

    private fun initGameComponents(gametableLayout: FrameLayout): Unit {
        var utg1 = gametableLayout.findViewById<MySeatView>(R.id.seat_utg1)
        var utg2 = gametableLayout.findViewById<MySeatView>(R.id.seat_utg2)
        var hj = gametableLayout.findViewById<MySeatView>(R.id.seat_hj)
        var co = gametableLayout.findViewById<MySeatView>(R.id.seat_co)
        var btn = gametableLayout.findViewById<MySeatView>(R.id.seat_btn)
        var sb = gametableLayout.findViewById<MySeatView>(R.id.seat_sb)
        var bb = gametableLayout.findViewById<MySeatView>(R.id.seat_bb)
        var lj = gametableLayout.findViewById<MySeatView>(R.id.seat_lj)
        var utg = gametableLayout.findViewById<MySeatView>(R.id.seat_utg)

        // List order sets each seat's index: utg is 0, lj 1, bb 2, sb 3, btn 4, co 5, hj 6, utg2 7
        // and utg1 8, whatever their places in the layout.
        _Seats.add(utg)
        _Seats.add(lj)
        _Seats.add(bb)
        _Seats.add(sb)
        _Seats.add(btn)
        _Seats.add(co)
        _Seats.add(hj)
        _Seats.add(utg2)
        _Seats.add(utg1)

        var i = 0
        var i_length = _Seats.size - 1
        if(i_length>=0) {
            do {
                var seat = _Seats.get(i)

                seat.setOnClickToSeatEvent(OnClickToSeatEvent)
                seat.setOnTurnTimeIsOverEvent(OnTurnTimeIsOverEvent)
                // Needs the drawables loaded in onCreate, since they are passed with !!.
                seat.initGameState(i, png_seatDrawable!!, png_avatarDrawable!!)
            } while (i++ < i_length)
        }
        // Starts with no preselected action.
        _change_IvStateButtons(null)

        // Each button first toggles its preselection and then tries to send, using its title text
        // as the action name.
        findViewById<RelativeLayout>(R.id.btn_betstate_fold).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                _change_IvStateButtons(findViewById<ImageView>(R.id.ivStateFold))
                _sendGameAction(findViewById<TextView>(R.id.tvStateFoldTitle).text.toString(), 0)
            }
        })
        findViewById<RelativeLayout>(R.id.btn_betstate_check).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                _change_IvStateButtons(findViewById<ImageView>(R.id.ivStateCheck))
                _sendGameAction(findViewById<TextView>(R.id.tvStateCheckTitle).text.toString(), 0)
            }
        })
        findViewById<TextView>(R.id.tvStateCallMoney).text = "0"
        findViewById<RelativeLayout>(R.id.btn_betstate_call).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                _change_IvStateButtons(findViewById<ImageView>(R.id.ivStateCall))
                // Commas from formatMoney are stripped before parsing, so the text must otherwise
                // be plain digits.
                _sendGameAction(findViewById<TextView>(R.id.tvStateCallTitle).text.toString(), findViewById<TextView>(R.id.tvStateCallMoney).text.toString().replace(",", "").toInt())
            }
        })
        findViewById<TextView>(R.id.tvStateRaiseMoney).text = "0"
        findViewById<TextView>(R.id.tvStateRaiseTitle).text = getString(R.string.str_raise)
        findViewById<RelativeLayout>(R.id.btn_betstate_raise).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                _change_IvStateButtons(findViewById<ImageView>(R.id.ivStateRaise))
                // The sent amount is the raise total itself when it equals the big blind or the
                // short-call minimum; otherwise it is the gap between the total and what this seat
                // already put in this street. For example, a total of 600 with 200 collected sends
                // 400.
                val raiseBet = findViewById<TextView>(R.id.tvStateRaiseMoney).tag.toString().replace(",", "").toInt()
                val raiseCalc = _Bot.roundActionHistory[_Bot.mySeatIndex]
                val raiseAmount = if (raiseBet > raiseCalc.collectMoney) raiseBet - raiseCalc.collectMoney else raiseCalc.collectMoney - raiseBet
                Log.e(TAG,  "Raise Money : $raiseAmount : $raiseBet : ${raiseCalc.collectMoney}")
                val raiseFinal = if (raiseBet == _bigBlind || raiseBet == _bigBlind - _betCallBlind + _bigBlind) raiseBet else raiseAmount
                _sendGameAction(findViewById<TextView>(R.id.tvStateRaiseTitle).text.toString(), raiseFinal)
            }
        })

        findViewById<TextView>(R.id.tvStateAllinMoney).text = "0"
        findViewById<RelativeLayout>(R.id.btn_betstate_allin).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                _change_IvStateButtons(findViewById<ImageView>(R.id.ivStateAllin))
                _sendGameAction(findViewById<TextView>(R.id.tvStateAllinTitle).text.toString(), findViewById<TextView>(R.id.tvStateAllinMoney).text.toString().replace(",", "").toInt())
            }
        })

        // Minus and plus move the slider one step within 0 to max; the change listener then
        // refreshes the labels.
        findViewById<LinearLayout>(R.id.btn_raise_minus).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<SeekBar>(R.id.sb_raise_range).progress > 0)
                    findViewById<SeekBar>(R.id.sb_raise_range).progress = findViewById<SeekBar>(R.id.sb_raise_range).progress - 1
            }
        })

        findViewById<LinearLayout>(R.id.btn_raise_add).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<SeekBar>(R.id.sb_raise_range).progress < findViewById<SeekBar>(R.id.sb_raise_range).max)
                    findViewById<SeekBar>(R.id.sb_raise_range).progress = findViewById<SeekBar>(R.id.sb_raise_range).progress + 1
            }
        })

        findViewById<SeekBar>(R.id.sb_raise_range).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                seekBar?.let { _callChange_RaiseProgress(seekBar, progress) }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun layoutGameComponents(): Unit {
        // Places the seats by margins worked out from measured sizes, so it needs the layout pass
        // that the post in onCreate waits for.
        val containerSpacing = AppHelper.getPx(resources, 30)
        val containerHeight = findViewById<FrameLayout>(R.id.gameseats_layout).height - findViewById<RelativeLayout>(R.id.statusbar_layout).height - findViewById<MySeatView>(R.id.seat_utg1).height
        val groundMiddleY = containerHeight - findViewById<MySeatView>(R.id.seat_btn).height
        val axisY = findViewById<MySeatView>(R.id.seat_btn).height
        val containerWidth = findViewById<MySeatView>(R.id.seat_btn).width + containerSpacing
        val axisX = findViewById<RelativeLayout>(R.id.statusbar_layout).width
        val axisTopBottom = findViewById<RelativeLayout>(R.id.statusbar_layout).height
        // Horizontal offset for the sb and co seats: half the width left beside one seat box,
        // minus one box. A status bar 1000 wide with seats 170 wide and 30 spacing gives boxes of
        // 200, and (1000 − 200) / 2 − 200 = 200; btn sits one box further in at 400.
        val mLlSBandBB = (axisX - containerWidth) / 2 - containerWidth
        val totalStatusbarHeight = axisY + axisTopBottom

        // Update ground-layout marginTop: centered in the free space between the seat rows
        var gparams = findViewById<LinearLayout>(R.id.ground_layout).layoutParams as ViewGroup.MarginLayoutParams
        // Centers the ground block in the free height between the top seat and the bottom row.
        gparams.topMargin = axisY + (groundMiddleY - findViewById<LinearLayout>(R.id.ground_layout).height) / 2

        // Update seats margin, refer midst of container
        var params = findViewById<MySeatView>(R.id.seat_utg1).layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = 0
        params.leftMargin = axisX / 2 - containerWidth + containerSpacing / 2

        params = findViewById<MySeatView>(R.id.seat_utg2).layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = 0
        params.rightMargin = axisX / 2 - containerWidth + containerSpacing / 2

        params = findViewById<MySeatView>(R.id.seat_utg).layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = axisTopBottom / 2
        // A fixed 60 raw pixels, not converted from dp like the spacing.
        params.leftMargin = 60

        params = findViewById<MySeatView>(R.id.seat_lj).layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = axisTopBottom / 2
        params.rightMargin = 60

        params = findViewById<MySeatView>(R.id.seat_bb).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = totalStatusbarHeight
        params.leftMargin = 0

        params = findViewById<MySeatView>(R.id.seat_hj).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = totalStatusbarHeight
        params.rightMargin = 0

        params = findViewById<MySeatView>(R.id.seat_sb).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = axisTopBottom
        params.leftMargin = mLlSBandBB

        params = findViewById<MySeatView>(R.id.seat_btn).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = axisTopBottom
        params.rightMargin = mLlSBandBB + containerWidth

        params = findViewById<MySeatView>(R.id.seat_co).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = axisTopBottom
        params.rightMargin = mLlSBandBB
    }

    private fun onGamePlayFired(v: View?, data: JSONObject): Unit {
        _route_GamePlay(data)
    }

    /**
     * A non-empty pong message shows in the room message text; an empty one hides it.
     */
    private fun onGamePongFired(v: View?, data: JSONObject): Unit {
        val msg = data.optString("message")
        if(AppHelper.isEmpty(msg)) {
            findViewById<MyStrokeTextView>(R.id.tv_room_message).visibility = View.GONE
        }
        else {
            findViewById<MyStrokeTextView>(R.id.tv_room_message).visibility = View.VISIBLE
            findViewById<MyStrokeTextView>(R.id.tv_room_message).text = msg
            findViewById<MyStrokeTextView>(R.id.tv_room_message).invalidate()
        }
    }

    /**
     * State, join and leave messages all redraw every seat the same way and ignore their payload.
     */
    private fun onGameStateFired(v: View?, data: JSONObject): Unit {
        _makeSeat_ForGameStates()
    }

    private fun onGameUserJoined(v: View?, data: JSONObject): Unit {
        _makeSeat_ForGameStates()
    }

    private fun onGameUserLeft(v: View?, data: JSONObject): Unit {
        _makeSeat_ForGameStates()
    }

    /**
     * Passes card-visibility messages from other players to _letCardVisibleFunc.
     */
    private fun onCardVisible(v: View?, data: JSONObject): Unit {
        _letCardVisibleFunc(data)
    }
}
