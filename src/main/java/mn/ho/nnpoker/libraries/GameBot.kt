/*
 * Takes parsed server messages as JSONObjects through the overridden handlers, updates the
 * seat-keyed match state held in GameBotAbstract, then passes each payload on to the
 * OnFireEventListener registered for that event. Seat occupancy flags are keyed by seat index, and
 * player and match objects are keyed by its string form. The player's own seat and match state id
 * are refreshed from gmatch data. A handler whose listener was never set still updates state but
 * fires nothing, so the setters should run before messages arrive.
 */
package mn.ho.nnpoker.libraries

import android.view.View
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.system.core.OnFireEventListener
import org.json.JSONObject

class GameBot : GameBotAbstract() {

    /**
     * Each slot holds at most one callback, and a later setter call replaces the earlier one;
     * every handler below passes null as the listener's first argument.
     */
    private var onFireDetected: OnFireEventListener? = null
    private var onFireUserJoined: OnFireEventListener? = null
    private var onFireUserLeft: OnFireEventListener? = null
    private var onFireGameState: OnFireEventListener? = null
    private var onFireGamePlay: OnFireEventListener? = null
    private var onFireGamePong: OnFireEventListener? = null
    private var onFireCardVisible: OnFireEventListener? = null
    private var onFireRejected: OnFireEventListener? = null

    var meLock = true

    companion object {
        val state_observer = 1
        val state_waiting = 2
        val state_playing = 3
        val state_paused = 4
    }

    /**
     * Passes the player's own seat and the seat count to GameHelper and indexes seats with the
     * result, so the result must lie in 0 until seats.size or the lookup throws; mySeatIndex
     * should already be set by onDetected or onGameState.
     */
    fun getVisibleIndexedSeat(seat_index: Int, seats: List<View>): View {
        val index = GameHelper.getCurrentIndexAsVisibleIndex(mySeatIndex, seat_index, seats.size)
        return seats[index]
    }

    /**
     * getInt throws if user_id, seat_index or state_id is missing; the player's own seat and state
     * change only when user_id equals the id in myUserInfo, e.g. user_id 7, own id 7, seat_index 3
     * sets mySeatIndex to 3, while another player's record leaves both unchanged and still returns
     * its seat.
     */
    fun changeMyIndexStateFrom(gmatch: JSONObject): Int {
        val id = gmatch.getInt("user_id")
        val seat_index = gmatch.getInt("seat_index")
        val state_id = gmatch.getInt("state_id")
        val info = myUserInfo

        if (info != null && info.getInt("id") == id) {
            mySeatIndex = seat_index
            myMatchStateId = state_id
        }

        return seat_index
    }

    override fun onGameState(data: JSONObject) {
        val gindexes = data.getJSONArray("gindexes")
        val gplayer = data.getJSONObject("gplayer")
        val gmatch = data.getJSONObject("gmatch")

        // Flags are copied position by position, so positions past the array's length keep their
        // earlier values and an empty gindexes changes nothing.
        run {
            val last_index = gindexes.length() - 1
            if (last_index >= 0) {
                for (i in 0..last_index) {
                    gameMatchIndexes.put(i, gindexes.getBoolean(i))
                }
            }
        }

        val seat_index = changeMyIndexStateFrom(gmatch)

        // A negative seat index such as -1 means no seat, so nothing is stored, yet the listener
        // still gets the whole payload.
        if (seat_index > -1) {
            gameMatchPlayers.put(seat_index.toString(), gplayer)
            gameMatchItems.put(seat_index.toString(), gmatch)
        }

        onFireGameState?.onFire(null, data)
    }

    override fun onGamePlay(data: JSONObject) {
        onFireGamePlay?.onFire(null, data)
    }

    override fun onGamePong(data: JSONObject) {
        onFireGamePong?.onFire(null, data)
    }

    override fun onCardVisible(data: JSONObject) {
        onFireCardVisible?.onFire(null, data)
    }

    override fun onDetected(data: JSONObject) {
        val state = data.optInt("state")
        // optInt and optJSONObject do not throw on missing keys: state becomes 0 and gmatch null.
        val gmatch = data.optJSONObject("gmatch")

        // With a gmatch the seat and state are taken without checking the user id and the listener
        // gets the full JSON; without one it gets only the Int state, so the listener must handle
        // both types.
        if (gmatch != null) {
            mySeatIndex = gmatch.getInt("seat_index")
            myMatchStateId = gmatch.getInt("state_id")
            onFireDetected?.onFire(null, data)
        } else {
            onFireDetected?.onFire(null, state)
        }
    }

    override fun onUserJoined(data: JSONObject) {
        val gindexes = data.getJSONArray("gindexes")
        val gobjects = data.getJSONArray("gobjects")

        run {
            val last_index = gindexes.length() - 1
            if (last_index >= 0) {
                for (i in 0..last_index) {
                    gameMatchIndexes.put(i, gindexes.getBoolean(i))
                }
            }
        }

        // Each gobjects entry pairs a gplayer with a gmatch; seated entries overwrite whatever was
        // stored at that seat, and unlike onGameState the player's own seat is not updated here.
        run {
            val last_index = gobjects.length() - 1
            if (last_index >= 0) {
                for (i in 0..last_index) {
                    val gitem = gobjects.getJSONObject(i)
                    val gplayer = gitem.getJSONObject("gplayer")
                    val gmatch = gitem.getJSONObject("gmatch")
                    val seat_index = gmatch.getInt("seat_index")
                    if (seat_index > -1) {
                        gameMatchPlayers.put(seat_index.toString(), gplayer)
                        gameMatchItems.put(seat_index.toString(), gmatch)
                    }
                }
            }
        }

        onFireUserJoined?.onFire(null, data)
    }

    override fun onUserLeft(data: JSONObject) {
        val seat_index = data.getInt("seat_index")

        // Clears the flag and drops the stored player and match for the seat; a negative index
        // changes nothing.
        if (seat_index > -1) {
            gameMatchIndexes.put(seat_index, false)
            gameMatchPlayers.remove(seat_index.toString())
            gameMatchItems.remove(seat_index.toString())
        }

        onFireUserLeft?.onFire(null, data)
    }

    override fun onRejected(any: Any) {
        onFireRejected?.onFire(null, any)
    }

    override fun setOnFireDetected(eventListener: OnFireEventListener) {
        onFireDetected = eventListener
    }

    override fun setOnFireUserJoined(eventListener: OnFireEventListener) {
        onFireUserJoined = eventListener
    }

    override fun setOnFireUserLeft(eventListener: OnFireEventListener) {
        onFireUserLeft = eventListener
    }

    override fun setOnFireGameState(eventListener: OnFireEventListener) {
        onFireGameState = eventListener
    }

    override fun setOnFireGamePlay(eventListener: OnFireEventListener) {
        onFireGamePlay = eventListener
    }

    override fun setOnFireGamePong(eventListener: OnFireEventListener) {
        onFireGamePong = eventListener
    }

    override fun setOnFireCardVisible(eventListener: OnFireEventListener) {
        onFireCardVisible = eventListener
    }

    override fun setOnFireRejected(eventListener: OnFireEventListener) {
        onFireRejected = eventListener
    }
}
