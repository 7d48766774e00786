/*
 * Robolectric tests of App's start check and its toast and snackbar helpers. The first test turns
 * the network off and shows that the check passes with the development configuration. It then
 * switches the API section's runat to production through reflection, sees the check fail with a
 * toast, and restores runat afterwards. The second test reads the latest toast's text and duration
 * and finds a snackbar's text view inside a built activity's content.
 */
package mn.ho.nnpoker

import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import mn.ho.system.core.AppConfig
import mn.ho.system.data.DataMap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startNeedsANetworkOnlyInProduction() {
        shadowOf(App.device.connectivityManager).setActiveNetworkInfo(null)
        assertTrue(App.checkRequirementToStart())
        assertNull(ShadowToast.getLatestToast())

        // A production build's config: runat names production.
        val configs = AppConfig::class.java.getDeclaredField("configs").apply { isAccessible = true }.get(AppConfig.current) as DataMap
        val api = configs[AppConfig.SECTION_API] as DataMap
        api[AppConfig.SECTION_API_RUNAT] = AppConfig.API_RUNAT_PRO
        try {
            assertFalse(App.checkRequirementToStart())
            assertEquals("No network is available.", ShadowToast.getTextOfLatestToast())
        } finally {
            api[AppConfig.SECTION_API_RUNAT] = AppConfig.API_RUNAT_DEV
        }
    }

    @Test
    fun showsToastsAndSnackbars() {
        // This pairs the text with the duration, so each check shows whether the long flag chose
        // LENGTH_LONG or LENGTH_SHORT.
        val toast = { ShadowToast.getTextOfLatestToast() to ShadowToast.getLatestToast().duration }
        App.showToast("Saved", true)
        assertEquals("Saved" to Toast.LENGTH_LONG, toast())
        // Without the flag, the resource overload shows a short toast.
        App.showToast(R.string.title_notice)
        assertEquals("Notice" to Toast.LENGTH_SHORT, toast())

        val content = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().findViewById<ViewGroup>(android.R.id.content)
        App.snackbar(content, "Seat taken")
        val bar = { content.findViewById<TextView>(android.support.design.R.id.snackbar_text) }
        // The snackbar's view is not there at once, so the test runs the main looper until the
        // text view appears.
        waitUntil { bar() != null }
        assertEquals("Seat taken", bar().text.toString())
    }
}
