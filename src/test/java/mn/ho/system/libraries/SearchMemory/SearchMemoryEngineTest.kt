/*
 * Feeds searches to the search memory engine and reads back the list it stores in app storage. The
 * list starts from the default array, each search moves to the front, and the list is cut to its
 * limit.
 */
package mn.ho.system.libraries.SearchMemory

import mn.ho.nnpoker.App
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchMemoryEngineTest {
    /**
     * Starting the engine returns the stored entries; only their names are compared.
     */
    private fun started() = SearchMemoryEngine.getStarted(RuntimeEnvironment.getApplication()).map { it.name }

    @Test
    fun startsFromTheDefaultListAndMovesSearchesToTheFront() {
        // With nothing stored, the default array is used and is also written back as JSON.
        assertEquals(listOf("poker", "room"), started())
        assertEquals("[\"poker\",\"room\"]", App.storage.getString("search_memory_list"))

        // ROOM matches the stored entry room regardless of case and moves it to the front without
        // adding a copy.
        SearchMemoryEngine.afterSearch("ROOM")
        SearchMemoryEngine.afterSearch("cards")
        // An empty search changes nothing.
        SearchMemoryEngine.afterSearch("")
        assertEquals(listOf("cards", "room", "poker"), started())

        // It keeps at most the limit of 10: the new search and the nine newest.
        App.storage.editor().putString("search_memory_list", JSONArray((1..12).map { "q$it" }).toString()).commit()
        SearchMemoryEngine.afterSearch("new")
        assertEquals(listOf("new") + (1..9).map { "q$it" }, started())
    }
}
