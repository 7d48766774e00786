package mn.ho.system.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun readsSectionsItemsAndTheApiItemsOfTheRunat() {
        val config = AppConfig.current
        assertTrue(AppConfig.isApiRunatDevMode)
        assertEquals("localhost:8443", config.getApiItem("host"))
        assertEquals("true", config.getApiItem("unsafe"))
        assertNull(config.getItemFrom("host", AppConfig.SECTION_API))
        assertEquals("user/info", config.getUrlItem("getUserInfo"))
        assertEquals("auth/login", config.getUrlItem("authLogin"))
        assertEquals("mn.ho.system.core", config.getControllerItem("fragmentPackageName"))
        assertEquals("mn.ho.nnpoker.models", config.getDataItem("modelPackageName"))
        assertEquals("10", config.getStorageItem("searchMemoryListLimit"))
        assertTrue(config.getItem(AppConfig.SECTION_URL)!!.contains("putChange=user/change/"))
        assertNull(config.getItem("nothing"))
        assertTrue(runCatching { config.getApiItem("nothing") }.isFailure)
    }
}
