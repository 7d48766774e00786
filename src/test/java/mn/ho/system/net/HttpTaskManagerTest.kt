/*
 * Checks HttpTaskManager's name-keyed registry: a second task under a used name cancels the first,
 * a nameless task is not counted, cancel(name) drops one entry and cancelTasks empties it.
 */
package mn.ho.system.net

import mn.ho.nnpoker.uniqueName
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTaskManagerTest {
    @Test
    fun registerCancelAndCancelTasksByName() {
        val manager = HttpTaskManager.current
        // The manager is shared, so it is emptied first to make the counts start from zero.
        manager.cancelTasks()
        val name = uniqueName("task")
        val first = HttpAsyncTask(HttpMethods.GET, name)
        val second = HttpAsyncTask(HttpMethods.GET, name)
        val other = HttpAsyncTask(HttpMethods.GET, uniqueName("task"))

        // A second task under the same name flags the first one and takes its place.
        manager.register(first)
        manager.register(second)
        manager.register(other)
        manager.register(HttpAsyncTask(HttpMethods.GET))
        assertTrue(first.cancelled)
        assertFalse(second.cancelled)
        // The two entries are second and other, since first was replaced and the nameless task is
        // not kept.
        assertEquals(2, manager.count())

        manager.cancel(name)
        assertTrue(second.cancelled)
        assertEquals(1, manager.count())

        manager.cancelTasks()
        assertTrue(other.cancelled)
        assertEquals(0, manager.count())
    }
}
