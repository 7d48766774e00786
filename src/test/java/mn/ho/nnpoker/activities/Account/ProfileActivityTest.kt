/*
 * A Robolectric test, run with native graphics so bitmaps can be compared, that follows an avatar
 * choice from end to end. It signs a new user up on StubServer's server, logs in to the main
 * screen and opens the profile from the avatar button. It then picks avatars from the grid and
 * checks the highlighted tile, the user data in App.loggedUser and on the server, and the avatar
 * drawn on the main and room list headers.
 */
package mn.ho.nnpoker.activities.Account

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Rooms.RoomListActivity
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.services.AuthService
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest {
    @Test
    fun pickedAvatarIsSavedAndShownOnTheHeaders() {
        StubServer.start()
        // Every media player created here reports a 1000 ms length and prepares with no delay, so
        // the sounds the screens load can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val controller = loginToMain(signUpNewUser()).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.ivAvatarButton).performClick()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val grid = profile.findViewById<GridLayout>(R.id.avatarGridLayout)
        // Tiles are collected in grid order, and their tags are the asset file names.
        val tiles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<ImageView>(R.id.ivAvatarItem) }
        assertEquals(listOf("avatar1.png", "avatar2.png", "avatar3.png", "avatar4.png"), tiles.map { it.tag })
        fun border(i: Int) = shadowOf(tiles[i].drawable).createdFromResId

        // After two clicks, only the last picked tile has the green border. The tile picked before
        // it goes back to the plain border, the same as a tile never picked.
        tiles[1].performClick()
        tiles[2].performClick()
        assertEquals(R.drawable.selector_avatar_bordered_bg, border(1))
        assertEquals(R.drawable.selector_avatar_bordered_bg_green, border(2))
        assertEquals(R.drawable.selector_avatar_bordered_bg, border(0))
        // The choice is saved through the server, so the test waits for the logged user's
        // customdata to change before it asks the server for the user's info.
        waitUntil { App.loggedUser.getString("customdata") == "avatar3.png" }
        val info = ReplyKeeper().also { AuthService().Info(App.loggedUser.getInt("id"), it) }.await()!!
        assertEquals("avatar3.png", info.getJSONObject("data").getString("customdata"))

        val avatar3 = BitmapFactory.decodeStream(main.assets.open("avatars/avatar3.png"))
        // The test expects a pause and resume of main to redraw its header from the saved choice.
        // A newly built room list must show the same bitmap.
        controller.pause().resume()
        val rooms = Robolectric.buildActivity(RoomListActivity::class.java).setup().get()
        for (header in listOf(main, rooms)) {
            val shown = header.findViewById<View>(R.id.ivAvatarButton).background as BitmapDrawable
            assertTrue(shown.bitmap.sameAs(avatar3))
        }
    }
}
