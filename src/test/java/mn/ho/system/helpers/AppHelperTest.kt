/*
 * Checks the app helper's unit conversion, asset checks, money and date formatting, and its empty,
 * email and number tests.
 */
package mn.ho.system.helpers

import mn.ho.nnpoker.App
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHelperTest {
    @Test
    fun convertsChecksAndFormats() {
        // With the test's screen density, 16dp and a bare 16 both give 16 pixels.
        assertEquals(16 to 16, AppHelper.getPx(App.resource, "16dp") to AppHelper.getPx(App.resource, "16"))
        // The folder may be part of the path or passed on its own.
        assertTrue(AppHelper.hasAssets("avatars/avatar1.png", "", App.context))
        assertTrue(AppHelper.hasAssets("main_background.jpg", "images", App.context))
        assertFalse(AppHelper.hasAssets("avatars/avatar9.png", "", App.context))

        assertEquals("1,234,567", AppHelper.formatMoney(1234567))
        // The T becomes a space, and the milliseconds and the Z are dropped.
        assertEquals("2024-01-15 09:30:00", AppHelper.cleanJsonDate("2024-01-15T09:30:00.000Z"))

        // Null, a blank string and the text NULL all count as empty.
        assertEquals(listOf(true, true, true, false), listOf(null, "  ", "NULL", "a").map(AppHelper::isEmpty))
        assertEquals(listOf(true, false), listOf("ann@poker.mn", "ann").map(AppHelper::isEmail))
        // Null and the text null both turn into 0.
        assertEquals(listOf(0, 0, 12), listOf(null, "null", "12").map(AppHelper::toNumber))
    }
}
