/*
 * A Robolectric test that opens help from the launcher's toolbar menu and checks the help screen.
 * It starts StubServer, performs the menu action on the login toolbar and builds the started
 * activity from its intent. It then waits for the web view to receive the help HTML and checks its
 * text and MIME type, and that the toolbar shows the activity title.
 */
package mn.ho.nnpoker.activities.Help

import android.support.v7.widget.Toolbar
import android.webkit.WebView
import mn.ho.nnpoker.R
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.Login.LoginActivity
import mn.ho.nnpoker.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    @Test
    fun helpFromTheLauncherMenuLoadsTheHelpPage() {
        StubServer.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The launcher menu item with the id btn_login is the one that opens help, and true means
        // the action was handled.
        assertTrue(login.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.btn_login, 0))
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val toolbar = help.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(help.title, toolbar.title)
        val web = shadowOf(help.findViewById<WebView>(R.id.web_viewer))
        // The test runs the main looper until the web view has been given data to load.
        waitUntil { web.lastLoadData != null }
        assertEquals("<h3>Money</h3><p>Use \"set money\" to add to your account and \"get money\" to take it out.</p>", web.lastLoadData.data)
        assertEquals("text/html", web.lastLoadData.mimeType)
    }
}
