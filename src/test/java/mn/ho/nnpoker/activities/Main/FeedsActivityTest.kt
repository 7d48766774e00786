/*
 * Opens the feeds screen from the main menu of a freshly signed-up user. It checks the header, the
 * two feed rows StubServer serves, and the amount reload shared with the main screen.
 */
package mn.ho.nnpoker.activities.Main

import android.view.View
import android.widget.ListView
import android.widget.TextView
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FeedsActivityTest {
    @Test
    fun feedsShowTheHeaderAndEachFeed() {
        StubServer.start()
        // Gives every media source a 1000 ms duration, so that ShadowMediaPlayer can prepare the
        // background music.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val name = signUpNewUser()
        val main = loginToMain(name).setup().get()
        main.findViewById<View>(R.id.ivFeedsMenu).performClick()
        // nextStartedActivity hands over the intent MainActivity queued on the menu click, and
        // FeedsActivity is built from it. The header must then show the same logged-in user.
        val feeds = Robolectric.buildActivity(FeedsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(name, feeds.text(R.id.tvUsername))
        assertEquals("$name@localhost", feeds.text(R.id.tvDescr))
        val list = feeds.findViewById<ListView>(R.id.feedListView)
        waitUntil { list.childCount == 2 }
        // Reads index, title and content from both rows. The text is trimmed so surrounding
        // whitespace in the bound text does not matter.
        val rows = (0..1).map { i -> listOf(R.id.tvIndex, R.id.tvTitle, R.id.tvContent).map { list.getChildAt(i).findViewById<TextView>(it).text.trim().toString() } }
        assertEquals(listOf("1", "Welcome", "Welcome to the development tables."), rows[0])
        assertEquals(listOf("2", "New room", "The Middle room is open: blinds 250/500."), rows[1])
        checkAmountReload(feeds)
    }
}
