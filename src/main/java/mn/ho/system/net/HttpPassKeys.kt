/*
 * JSON key names shared by HTTP tasks; onPostExecute reads StatusCode from replies.
 */
package mn.ho.system.net

class HttpPassKeys {

    companion object {

        val isSUCCESS = "success"
        val isHTML = "html"

        val MESSAGE = "message"
        val DATA = "data"
        val StatusCode = "statusCode"
        val RedirectedUrl = "redirectedUrl"
        val csrf_token = "csrf_token"
    }
}
