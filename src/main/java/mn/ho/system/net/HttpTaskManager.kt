/*
 * Tracks running HTTP tasks by register name in one process-wide instance, so each name has at
 * most one registered task. Registering a named task marks the earlier task of that name cancelled
 * and drops it. Tasks remove themselves when they finish, and cancelTasks marks and clears all
 * entries.
 */
package mn.ho.system.net

import android.util.Log

class HttpTaskManager {

    companion object {

        // Тухайн AsyncTask-аа зөвхөн нэг л AsyncTask - Singleton instance болгож ажиллуулна.
        // Дахин дуудагдвал өмнөхийг нь зогсоож, шинээр үүсгэж дуудна.
        val current: HttpTaskManager = HttpTaskManager()
    }

    private val cacheTasks = HashMap<String, AsyncTaskInterface>()

    /**
     * Tasks with an empty name are never stored, so they can't be cancelled by name.
     */
    fun register(task: AsyncTaskInterface) {
        val regName = task.registerName
        if (regName != null && regName.isNotEmpty()) {
            cancel(regName)
            cacheTasks[regName] = task
        }
    }

    /**
     * Marks the task cancelled, then drops it; a null entry is logged and nothing is removed.
     */
    fun cancel(name: String) {
        if (cacheTasks.containsKey(name)) {
            var task: AsyncTaskInterface? = null
            try {
                task = cacheTasks[name]
                if (task == null) throw NullPointerException()
                if (!task.cancelled)
                    task.cancelled = true
            } catch (e: Exception) {
                Log.e("*HttpTaskManager", "Алдаа cancel(name: String): ", e)
            } finally {
                remove(task)
            }
        }
    }

    fun remove(task: AsyncTaskInterface?) {
        val regName: String
        if (task != null) {
            regName = task.registerName
            // Identity check, so an older task that finishes does not evict a newer task
            // registered under the same name.
            if (cacheTasks[regName] === task)
                cacheTasks.remove(regName)
        }
    }

    fun count(): Int {
        return cacheTasks.size
    }

    fun cancelTasks() {
        var async: AsyncTaskInterface
        // Давталтын үед map-аас устгаж байгаа тул түлхүүрүүдийн хуулбараар гүйнэ.
        val set = ArrayList(cacheTasks.keys)
        for (key in set) {
            async = cacheTasks.remove(key)!!
            try {
                async.cancelled = true
            } catch (e: Exception) {
            }

        }
    }
}
