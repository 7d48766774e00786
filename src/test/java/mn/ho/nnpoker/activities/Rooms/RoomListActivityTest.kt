/*
 * Opens RoomListActivity from the main menu of a new user holding 100,000, and reads the three
 * rooms StubServer lists. Each row shows index, name, the room's three figures, and seated over
 * seats. Choosing a room whose third figure is above the user's amount only shows a toast.
 * Choosing one the user can afford starts NineTableActivity with the room's JSON and finishes the
 * list. refreshList recounts the fill from a per-room list of seated users.
 */
package mn.ho.nnpoker.activities.Rooms

import android.view.View
import android.widget.ListView
import android.widget.TextView
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Tables.NineTableActivity
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.ArgumentPassKeys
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoomListActivityTest {
    private lateinit var rooms: RoomListActivity
    private lateinit var list: ListView

    @Before
    fun setUp() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val main = loginToMain(signUpNewUser()).setup().get()
        main.findViewById<View>(R.id.ivRoomsMenu).performClick()
        rooms = Robolectric.buildActivity(RoomListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        list = rooms.findViewById(R.id.roomListView)
        // Every test needs the three rows bound before reading them.
        waitUntil { list.childCount == 3 }
    }

    /**
     * Texts of row i: index, name, the room figures and the fill count.
     */
    private fun row(i: Int) = listOf(R.id.tvIndex, R.id.tvName, R.id.tvRoomInfo, R.id.tvRoomFill)
        .map { list.getChildAt(i).findViewById<TextView>(it).text.toString() }

    @Test
    fun roomListShowsTheRoomsAndOpensOnlyAnAffordableTable() {
        // Each room seats the stand-in's house player; nobody else can afford Pro.
        assertEquals(listOf("2", "Pro", "500 / 1000 / 500000", "1 / 6"), row(1))
        assertEquals(listOf("1", "Beginner", "50 / 100 / 1000"), row(0).take(3))
        // The third room's fill may be any count from 1 to 9 seated, out of 9.
        assertTrue(row(2)[3].matches(Regex("[1-9] / 9")))

        // Pro's third figure, 500000, is more than the 100,000 held. The click only shows a toast
        // and starts nothing.
        list.getChildAt(1).performClick()
        assertEquals(rooms.getString(R.string.msg_money_is_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(rooms).nextStartedActivity)
        assertFalse(rooms.isFinishing)

        // Beginner's 1000 fits. The table gets room 1's JSON under ARG_JSON_OBJECT, and the list
        // finishes.
        list.getChildAt(0).performClick()
        val table = shadowOf(rooms).nextStartedActivity
        assertEquals(NineTableActivity::class.java.name, table.component!!.className)
        val room = JSONObject(table.getStringExtra(ArgumentPassKeys.ARG_JSON_OBJECT)!!)
        assertEquals(1, room.getInt("id"))
        assertEquals(1000, room.getInt("required_balance"))
        assertTrue(rooms.isFinishing)
    }

    @Test
    fun fillCountsComeFromTheSeatedUsersOfEachRoom() {
        // Keys name the rooms: room1 has three users and room2 has none. The third room has no key
        // and counts 0. Capacities stay 9, 6 and 9.
        rooms.refreshList(JSONArray().put(JSONObject().put("room1", JSONArray("[{},{},{}]")).put("room2", JSONArray())))
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("3 / 9", "0 / 6", "0 / 9"), (0..2).map { row(it)[3] })
    }
}
