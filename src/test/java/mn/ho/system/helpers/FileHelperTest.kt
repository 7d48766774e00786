/*
 * Searches a temporary directory tree for files and splits path strings into name, title and
 * extension. It also names content from file URIs, other URIs and null.
 */
package mn.ho.system.helpers

import android.net.Uri
import mn.ho.nnpoker.App
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FileHelperTest {
    @Test
    fun searchesFilesAndSplitsTheirNames() {
        val dir = Files.createTempDirectory("cards").toFile()
        File(dir, "deck/red").mkdirs()
        File(dir, "deck/red/Card_Ah.PNG").writeText("a")
        File(dir, "notes.txt").writeText("b")
        // The search goes into subfolders, matches regardless of case and returns files only, so
        // card finds Card_Ah.PNG.
        assertEquals(listOf("Card_Ah.PNG"), FileHelper.searchFromDirectory("card", dir).map { it.name })
        // An empty query matches both files but none of the folders.
        assertEquals(2, FileHelper.searchFromDirectory("", dir).size)
        dir.deleteRecursively()

        // The title drops only the last extension: c.tar.gz gives c.tar.
        assertEquals("c.tar.gz" to "c.tar", FileHelper.getFileName("a/b/c.tar.gz") to FileHelper.getFileTitle("a/b/c.tar.gz"))
        // The extension keeps its dot, and a dot in a folder name does not count as one.
        assertEquals(".gz" to "", FileHelper.getFileExtension("a/b/c.tar.gz") to FileHelper.getFileExtension("a.d/c"))
        assertEquals("a.png", FileHelper.getFileNameByUri(App.context, Uri.parse("file:///sdcard/a.png")))
        // A non-file URI gets its last segment prefixed with unknown_, and null gives unknown.
        assertEquals("unknown_x.png", FileHelper.getFileNameByUri(App.context, Uri.parse("https://h/x.png")))
        assertEquals("unknown", FileHelper.getFileNameByUri(App.context, null))
    }
}
