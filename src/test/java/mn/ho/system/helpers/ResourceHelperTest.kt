package mn.ho.system.helpers

import android.content.res.Resources
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourceHelperTest {
    @Test
    fun readsBitmapsStreamsAndResourcesByName() {
        val assets = App.context.assets
        val size = { b: android.graphics.Bitmap -> b.width to b.height }
        assertEquals(48 to 48, size(ResourceHelper.getBitmapFromAsset("avatars/avatar1.png", assets)))
        assertEquals(20 to 10, size(ResourceHelper.getBitmapFromAsset("avatars/avatar1.png", assets, 20, 10)))
        assertEquals(96 to 24, size(ResourceHelper.getBitmapFromAssetWithScale("avatars/avatar1.png", assets, 2f, 0.5f)))

        assertEquals("ab", ResourceHelper.readStream("a\nb".byteInputStream()))
        assertEquals("card", ResourceHelper.getStreamBuffer("card".byteInputStream()).decodeToString())
        val out = ByteArrayOutputStream()
        ResourceHelper.copyStreamOnly(assets.open("avatars/avatar2.png"), out)
        val from = File.createTempFile("avatar", ".png").apply { writeBytes(out.toByteArray()) }
        val to = File.createTempFile("avatar", ".png")
        ResourceHelper.copyFile(from, to)
        assertEquals(127, to.readBytes().size)

        assertEquals("NN Poker" to "NN Poker", ResourceHelper.getString("app_name") to ResourceHelper.getString(R.string.app_name))
        assertEquals(listOf("poker", "room"), ResourceHelper.getStringArray("sysarr_default_search_list").toList())
        assertEquals(R.mipmap.ic_launcher, ResourceHelper.getResourceId("ic_launcher", "mipmap"))
        assertEquals(0, ResourceHelper.getResourceId("nothing"))
        assertEquals("mipmap" to "ic_launcher", ResourceHelper.getResourceType(R.mipmap.ic_launcher) to ResourceHelper.getResourceEntryName(R.mipmap.ic_launcher))
        assertThrows(Resources.NotFoundException::class.java) { ResourceHelper.getString("nothing") }
    }
}
