/*
 * Runs the storage manager through login details, options and JSON arrays, all backed by one
 * shared-preferences file. It also reads that file directly to show where the values are kept.
 */
package mn.ho.nnpoker.libraries.managers

import android.content.Context
import mn.ho.nnpoker.App
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageManagerTest {
    @Test
    fun keepsTheLoginFormOptionsAndArraysInTheConfiguredFile() {
        val storage = App.storage
        storage.saveLoginForm("ann", "pw1")
        // Saving only a password leaves the saved username in place.
        storage.saveLoginPasswordForm("pw2")
        assertEquals("ann" to "pw2", storage.loadLoginUsername() to storage.loadLoginPassword())
        // The username is stored under this key in the private file opened here.
        assertEquals("ann", App.context.getSharedPreferences("nnpoker_storage", Context.MODE_PRIVATE).getString("remember_username", ""))

        // Options have their own keys, apart from plain values of the same name.
        storage.saveOptions("music_volume", "0.0")
        // An option is stored under a key of its own, so a plain read of the same name finds
        // nothing and returns the empty default.
        assertEquals("0.0" to "", storage.loadOptions("music_volume") to storage.getString("music_volume"))

        // A missing key gives null rather than an empty array.
        assertNull(storage.getJSONArray("list"))
        // The raw editor writes a JSON text that getJSONArray then parses.
        storage.editor().putString("list", "[\"a\",\"b\"]").commit()
        assertEquals("b", storage.getJSONArray("list")!!.getString(1))
        storage.remove("list")
        assertNull(storage.getJSONArray("list"))
    }
}
