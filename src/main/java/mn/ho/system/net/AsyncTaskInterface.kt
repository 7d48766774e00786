/*
 * Contract for a cancellable HTTP request task that reports through a listener and exposes its
 * error.
 */
package mn.ho.system.net

interface AsyncTaskInterface {
    var currentUrl: String
    var httpMethod: HttpMethods
    var registerName: String
    var cancelled: Boolean

    fun setOnHttpTaskListener(onHttpTaskListener: OnHttpTaskListener)
    val error: Exception?
    fun hasError(): Boolean
}
