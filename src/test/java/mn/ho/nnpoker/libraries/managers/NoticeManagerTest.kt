/*
 * Shows two notices through the notice manager and then stops it. The second notice replaces the
 * first under the same id, the notice carries its title, text, icon and ticker, a tap opens the
 * given activity, and stop cancels the notice.
 */
package mn.ho.nnpoker.libraries.managers

import android.app.NotificationManager
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.Login.LoginActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticeManagerTest {
    @Test
    fun showOneReplacesTheNoticeAndStopCancelsIt() {
        val notices = shadowOf(App.context.getSystemService(NotificationManager::class.java))
        val manager = NoticeManager()
        manager.showOne("Your turn", R.mipmap.ic_launcher, "NN Poker", "Play", LoginActivity::class.java)
        // The second call reuses the id of the first, so only one notice is left.
        manager.showOne("Round over", R.mipmap.ic_launcher, "NN Poker", "Play", LoginActivity::class.java)
        assertEquals(1, notices.size())
        // The first argument becomes the ticker text and the second the small icon.
        assertEquals("Round over", notices.getNotification(1).tickerText)
        assertEquals(R.mipmap.ic_launcher, notices.getNotification(1).icon)
        // It carries the title and the slogan, and a tap opens the activity.
        val shown = shadowOf(notices.getNotification(1))
        assertEquals("NN Poker" to "Play", shown.contentTitle to shown.contentText)
        // The content intent's saved Intent targets the activity class that was passed in.
        assertEquals(LoginActivity::class.java.name, shadowOf(notices.getNotification(1).contentIntent).savedIntent.component!!.className)

        // Stopping cancels the notice, so none are left.
        manager.stop()
        assertEquals(0, notices.size())
    }
}
