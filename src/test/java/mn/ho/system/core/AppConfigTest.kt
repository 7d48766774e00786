/*
 * Reads the app config for the current run mode and checks the API, url, controller and data
 * sections. An unknown API item makes the call fail.
 */
package mn.ho.system.core

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun readsSectionsItemsAndTheApiItemsOfTheRunat() {
        val config = AppConfig.current
        // The tests run in dev mode, so the API items come from the development values.
        assertTrue(AppConfig.isApiRunatDevMode)
        assertEquals("localhost:8443", config.getApiItem("host"))
        // The host is found only through getApiItem, which looks it up by run mode; a plain lookup
        // of host in the API section finds nothing.
        assertNull(config.getItemFrom("host", AppConfig.SECTION_API))
        assertEquals("user/info", config.getUrlItem("getUserInfo"))
        assertEquals("mn.ho.system.core", config.getControllerItem("fragmentPackageName"))
        assertEquals("mn.ho.nnpoker.models", config.getDataItem("modelPackageName"))
        assertTrue(runCatching { config.getApiItem("nothing") }.isFailure)
    }
}
