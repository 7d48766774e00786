/*
 * Uploads one file to a server as a multipart/form-data POST on a background AsyncTask and hands
 * the parsed JSON reply to a listener. onPreExecute registers the task by name with
 * HttpTaskManager, builds currentUrl from urlPart and copies the app cookie store into the shared
 * httpCookies list. doInBackground sends those cookies with the file body and parses the response.
 * onPostExecute or onCancelled then unregisters the task and reports through OnTaskCompleted.
 * setFile must be called before execute, because doInBackground dereferences the file with !!.
 */
package mn.ho.system.net

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import mn.ho.nnpoker.App
import mn.ho.system.constants.ConstVariables
import mn.ho.system.helpers.FileHelper
import mn.ho.system.helpers.ResourceHelper
import mn.ho.system.helpers.UrlHelper
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor name becomes registerName; when this task starts, any registered task with the
 * same non-empty name is cancelled and replaced.
 */
class HttpFileUploadTask(name: String) : AsyncTask<Void, Int, JSONObject?>(), AsyncTaskInterface {

    override var httpMethod: HttpMethods = HttpMethods.POST

    /**
     * Тухайн AsyncTask-аа зөвхөн нэг л AsyncTask-инстанс болгож ажиллуулна.
     * Дахин дуудагдвал өмнөхийг нь зогсоож, шинээр үүсгэж дуудна.
     */
    override var registerName: String = ""

    private var file: File? = null
    /**
     * Holds the failure recorded by doInBackground, or a status error set in onPostExecute;
     * hasError reports whether it is set.
     */
    override var error: Exception? = null
        private set
    override var cancelled = false
    override var currentUrl: String = ""

    private var paramArray: HttpParameters? = null
    private var urlPart: String? = null

    private var onHttpTaskListener: OnHttpTaskListener? = null

    override fun setOnHttpTaskListener(onHttpTaskListener: OnHttpTaskListener) {
        this.onHttpTaskListener = onHttpTaskListener
    }

    fun setUrlPart(url: String?) { urlPart = url }

    fun setFile(file: File) {
        this.file = file
    }

    fun getFile(): File? {
        return file
    }

    override fun hasError(): Boolean {
        return error != null
    }

    init {
        this.registerName = name
    }

    override fun onPreExecute() {
        // Бас хурдавч өөрийгөө register хийнэ.
        HttpTaskManager.current.register(this)
        // Reset before the request so hasError reflects only this run.
        error = null
        when (this.httpMethod) {
            HttpMethods.POST -> currentUrl = UrlHelper.buildUrl(urlPart)!!
            HttpMethods.PUT -> currentUrl = UrlHelper.buildUrl(urlPart)!!
            else -> currentUrl = UrlHelper.buildUrl(urlPart)!!
        }
        // Rebuilds the shared httpCookies list from App.localCookieStore on the main thread; any
        // failure while copying is only logged and the upload goes on with whatever was copied.
        try {
            // Одоо идэвхтэй байгаа Cookie мэдээллүүдийг HttpCookies-оор дамжуулуула.
            httpCookies.clear()
            if (App.localCookieStore.cookies != null) {
                for (cookie in App.localCookieStore.cookies) {
                    val httpClientCookie = BasicClientCookie(cookie.name, cookie.value)
                    if (cookie.isSecure)
                        httpClientCookie.isSecure = true
                    httpClientCookie.domain = cookie.domain
                    // The path is copied only when the stored cookie has one, otherwise the
                    // BasicClientCookie default stays.
                    if (cookie.path != null) httpClientCookie.path = cookie.path
                    httpClientCookie.expiryDate = cookie.expiryDate
                    httpCookies.add(httpClientCookie)
                }
            }
        } catch (e: Exception) {
            Log.e("*HttpFileUploadTask", "Алдаа onPreExecute(): ", e)
        }

        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskStarted(this)
    }

    override fun doInBackground(vararg params: Void): JSONObject? {
        var jsonObject: JSONObject? = null
        var urlConnection: HttpURLConnection? = null
        val filename = FileHelper.getFileName(file!!.name)

        try {
            val boundary = ConstVariables.STRING_BOUNDARY
            val twoHyphens = ConstVariables.STRING_TWO_HYPHENS
            val lineEnd = ConstVariables.STRING_LINE_END

            val httpUrl = URL(this.currentUrl)
            urlConnection = httpUrl.openConnection() as HttpURLConnection

            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.useCaches = false
            // Always POST, whatever httpMethod holds.
            urlConnection.requestMethod = "POST"

            // Sent only when there are cookies, as name=value pairs joined with COOKIE_SEPARATER.
            if (httpCookies.isNotEmpty())
                // For cookies a=1 and b=2 the header is a=1, then COOKIE_SEPARATER, then b=2.
                urlConnection.setRequestProperty("Cookie", TextUtils.join(ConstVariables.COOKIE_SEPARATER, httpCookies.map { it.name + "=" + it.value }))
            if (!UrlHelper.disableConnectionReuseIfNecessary())
                urlConnection.setRequestProperty("Connection", "Keep-Alive")
            urlConnection.setRequestProperty("enctype", "multipart/form-data")
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")

            // Body layout: opening boundary line, a Content-Disposition header naming
            // UPLOAD_FILE_FIELD_NAME with the file name in single quotes, a blank line, the raw
            // bytes, a line end, then the closing boundary with trailing hyphens.
            val output = DataOutputStream(urlConnection.outputStream)
            output.writeBytes(twoHyphens + boundary + lineEnd)
            output.writeBytes("Content-Disposition: form-data; name=\"" + ConstVariables.UPLOAD_FILE_FIELD_NAME + "\"; filename='" + filename + "'" + lineEnd)
            output.writeBytes(lineEnd)

            // Нэг удаад хамгийн ихдээ 10MB уншина.
            val inputStream = FileInputStream(file!!)
            // The buffer is allocated once at the first available() value, capped at 10485760
            // bytes; if available() reports 25 MB, the copy takes three reads of at most 10485760
            // bytes each.
            var bufferSize = Math.min(inputStream.available(), 10485760)
            val buffer = ByteArray(bufferSize)
            var b = inputStream.read(buffer, 0, bufferSize)

            // Ends when read returns 0 or -1, which happens once available() reports nothing left.
            while (b > 0) {
                output.write(buffer, 0, b)
                bufferSize = Math.min(inputStream.available(), 10485760)
                b = inputStream.read(buffer, 0, bufferSize)
            }

            output.writeBytes(lineEnd)
            output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

            inputStream.close()
            output.flush()
            output.close()
        } catch (e: IOException) {
            error = e
        }

        // Parses the reply as JSON; a null connection, I/O error or JSON error leaves jsonObject
        // null and sets error, and the connection is disconnected either way.
        try {
            if (urlConnection != null) {
                val inputStream = urlConnection.inputStream
                val response = ResourceHelper.readStream(inputStream)
                inputStream.close()
                jsonObject = JSONObject(response)

            } else
                throw NullPointerException("HttpURLConnection is null.")

        } catch (e: NullPointerException) {
            error = e
        } catch (e: IOException) {
            error = e
        } catch (e: JSONException) {
            error = e
        } finally {
            urlConnection?.disconnect()
        }
        return jsonObject
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        // Forwards only the first progress value.
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskProgress(progress[0])
    }

    override fun onPostExecute(result: JSONObject?) {
        // Бас хурдавч өөрийгөө unregister хийнэ.
        HttpTaskManager.current.remove(this)
        // A null result counts as 500, and a reply without statusCode gives 0 from optInt. Only
        // 400, 401 and 404 replace error; for example {"statusCode":401} sets "401 Unauthorized!",
        // while any other code keeps what doInBackground recorded.
        val statusCode = result?.optInt(HttpPassKeys.StatusCode) ?: 500
        when (statusCode) {
            400 -> error = Exception("400 Bad Request!")
            401 -> error = Exception("401 Unauthorized!")
            404 -> error = Exception("404 Api Not Found!")
        }
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskCompleted(result, this, false)
    }

    override fun onCancelled() {
        // Бас хурдавч өөрийгөө unregister хийнэ.
        HttpTaskManager.current.remove(this)
        // Cancellation reports a null result with isCancelled set to true.
        if (onHttpTaskListener != null) onHttpTaskListener!!.OnTaskCompleted(null, this, true)
    }

    companion object {
        /**
         * Shared by every instance, because each onPreExecute clears and refills it. A task that
         * starts before another task's doInBackground sends its Cookie header changes the cookies
         * that header carries.
         */
        internal val httpCookies: MutableList<BasicClientCookie> = ArrayList()
    }
}
