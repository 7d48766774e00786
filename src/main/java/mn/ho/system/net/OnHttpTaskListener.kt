/*
 * Callbacks a caller receives as an HTTP task starts, reports progress, and completes or is
 * cancelled.
 */
package mn.ho.system.net

import org.json.JSONObject

interface OnHttpTaskListener {

    fun OnTaskStarted(asyncTask: AsyncTaskInterface)

    fun OnTaskProgress(progress: Int?)

    fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean)
}
