/*
 * Reads bitmaps from assets at their natural size, at a set size and at a scale. It reads streams
 * into text and bytes, copies a stream to a file, and looks up resources by name and by id.
 */
package mn.ho.system.helpers

import android.content.res.Resources
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.SequenceInputStream

@RunWith(RobolectricTestRunner::class)
class ResourceHelperTest {
    @Test
    fun readsBitmapsStreamsAndResourcesByName() {
        val assets = App.context.assets
        val size = { b: android.graphics.Bitmap -> b.width to b.height }
        // The avatar asset is 48 by 48 as stored.
        assertEquals(48 to 48, size(ResourceHelper.getBitmapFromAsset("avatars/avatar1.png", assets)))
        // Width and height given outright replace the natural size.
        assertEquals(20 to 10, size(ResourceHelper.getBitmapFromAsset("avatars/avatar1.png", assets, 20, 10)))
        // The scale factors apply to each axis: 48 * 2 = 96 and 48 * 0.5 = 24.
        assertEquals(96 to 24, size(ResourceHelper.getBitmapFromAssetWithScale("avatars/avatar1.png", assets, 2f, 0.5f)))

        // Reading line by line drops the line breaks.
        assertEquals("ab", ResourceHelper.readStream("a\nb".byteInputStream()))
        assertEquals("card", ResourceHelper.getStreamBuffer("card".byteInputStream()).decodeToString())
        // A stream that comes in parts is still read to its end.
        assertEquals("card", ResourceHelper.getStreamBuffer(SequenceInputStream("ca".byteInputStream(), "rd".byteInputStream())).decodeToString())
        val copy = File.createTempFile("avatar", ".png")
        ResourceHelper.copyStream(assets.open("avatars/avatar2.png"), copy.outputStream())
        // The copy has the asset's full size in bytes.
        assertEquals(127L, copy.length())

        assertEquals("NN Poker" to "NN Poker", ResourceHelper.getString("app_name") to ResourceHelper.getString(R.string.app_name))
        assertEquals(listOf("poker", "room"), ResourceHelper.getStringArray("sysarr_default_search_list").toList())
        // With a type, a name resolves to the generated id.
        assertEquals(R.mipmap.ic_launcher, ResourceHelper.getResourceId("ic_launcher", "mipmap"))
        // An unknown name gives 0, but reading a string by an unknown name throws.
        assertEquals(0, ResourceHelper.getResourceId("nothing"))
        assertThrows(Resources.NotFoundException::class.java) { ResourceHelper.getString("nothing") }
    }
}
