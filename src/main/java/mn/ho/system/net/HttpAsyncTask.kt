/*
 * Runs one HTTP request on a background thread through Android's AsyncTask and gives the outcome
 * to an OnHttpTaskListener as a JSONObject. Callers set the URL part and parameters before
 * executing. onPreExecute registers the task with HttpTaskManager and resolves currentUrl.
 * doInBackground sends the request with the client built in the constructor and turns the response
 * into a JSON result, while onPostExecute or onCancelled removes the task and notifies the
 * listener. All tasks share App.localHttpContext and App.localCookieStore, and any exception is
 * kept in mException for hasError and error.
 */
package mn.ho.system.net

import android.os.AsyncTask
import android.text.TextUtils

import java.net.HttpCookie
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlin.text.Charsets

import mn.ho.nnpoker.App
import mn.ho.system.constants.ConstVariables
import mn.ho.system.core.AppConfig
import mn.ho.system.helpers.UrlHelper

import org.apache.hc.client5.http.classic.HttpClient
import org.apache.hc.client5.http.classic.methods.HttpDelete
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.classic.methods.HttpPut
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager
import org.apache.hc.client5.http.socket.ConnectionSocketFactory
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory
import org.apache.hc.core5.http.HttpHost
import org.apache.hc.core5.http.config.Registry
import org.apache.hc.core5.http.config.RegistryBuilder
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.json.JSONObject

class HttpAsyncTask : AsyncTask<Void, Int, JSONObject?>, AsyncTaskInterface {
    /**
     * Either an absolute URL starting with "http" or a part passed to UrlHelper.buildUrl; it must
     * be set before execute, or onPreExecute throws on the null assertion.
     */
    private var urlPart: String? = null
    /**
     * For POST and PUT these become a UTF-8 form body; for other methods they are appended to the
     * URL in onPreExecute. Null or empty sends no body.
     */
    private var paramArray: HttpParameters? = null

    fun setUrlPart(url: String?) { urlPart = url }
    fun setParamArray(params: HttpParameters?) { paramArray = params }
    override var httpMethod: HttpMethods

    val TAG:String = "NNPoker"

    @JvmOverloads
    constructor(method:HttpMethods, name:String = ""){
        httpMethod = method
        registerName = name
        App.localHttpContext.setAttribute(ConstVariables.COOKIE_STORE, App.localCookieStore)

        createdHttpClient = createHttpClient()
    }

    override fun setOnHttpTaskListener(listener: OnHttpTaskListener) {
        this.mListener = listener
    }

    override var cancelled: Boolean = false


    private var mListener: OnHttpTaskListener? = null
    private var mException: Exception? = null

    override fun hasError(): Boolean { return mException != null }
    override val error: Exception? get() = mException

    /**
     * Compared with the client-id header of GET responses; only a match yields a non-empty
     * RedirectedUrl.
     */
    override var registerName: String = ""
    override var currentUrl:String = ""


    override fun onPreExecute() {
        HttpTaskManager.current.register(this)
        mException = null

        // Absolute URLs are used as given, with no parameters appended even for GET; a part such
        // as "a" sent as GET becomes buildUrl("a") combined with the parameters.
        if(urlPart!!.startsWith("http")){
            this.currentUrl = urlPart as String
        }
        else {
            // POST and PUT leave parameters out of the URL because doInBackground sends them as
            // the form body.
            this.currentUrl = when (httpMethod) {
                HttpMethods.GET -> UrlHelper.combineUrl(UrlHelper.buildUrl(urlPart!!)!!, paramArray)
                HttpMethods.POST -> UrlHelper.buildUrl(urlPart!!)!!
                HttpMethods.PUT -> UrlHelper.buildUrl(urlPart!!)!!
                HttpMethods.DELETE -> UrlHelper.combineUrl(UrlHelper.buildUrl(urlPart!!)!!, paramArray)
                else -> UrlHelper.combineUrl(UrlHelper.buildUrl(urlPart!!)!!, paramArray)
            }
        }


        if(mListener != null){
            mListener!!.OnTaskStarted(this)
        }
    }

    override fun doInBackground(vararg voids: Void): JSONObject? {
        var outJson: JSONObject? = null
        var redirectUrl:String = ""
        var csrf_token:String = ""
        var statusCode:Int = 0

        try {
            // An empty parameter set counts as null, so POST and PUT then carry no entity.
            val params: HttpParameters? = if (paramArray == null || paramArray!!.size <= 0) { null }
            else { paramArray }

            val request: HttpUriRequestBase = when (httpMethod) {
                HttpMethods.GET -> HttpGet(currentUrl)
                HttpMethods.POST -> {
                    HttpPost(currentUrl).apply { if (params != null) setEntity(UrlEncodedFormEntity(params, Charsets.UTF_8)) }
                }
                HttpMethods.PUT -> {
                    HttpPut(currentUrl).apply { if (params != null) setEntity(UrlEncodedFormEntity(params, Charsets.UTF_8)) }
                }
                HttpMethods.DELETE -> HttpDelete(currentUrl)
                else -> HttpGet(currentUrl)
            }


            // Passing App.localHttpContext lets this request use the cookie store attribute set in
            // the constructor.
            val httpResponse = (createdHttpClient as HttpClient).execute(request, App.localHttpContext) as CloseableHttpResponse

            // Cookies are copied by hand only while the shared store is empty, and only from the
            // last header named COOKIES_HEADER; once any cookie exists, later headers are not
            // parsed here.
            if(App.localCookieStore.cookies.size == 0) {
                val cookieheader = httpResponse.getLastHeader(ConstVariables.COOKIES_HEADER)
                if (cookieheader != null) {
                    val httpCookies = HttpCookie.parse(cookieheader.value)
                    for (c in httpCookies) {
                        val basicClientCookie = BasicClientCookie(c.name, c.value)
                        // The domain is taken from the request host, not from the parsed cookie.
                        basicClientCookie.domain = request.uri.host
                        basicClientCookie.path = c.path
                        // max-age is given in seconds; -1 (none given) keeps it a session cookie
                        basicClientCookie.expiryDate = if (c.maxAge < 0) null else Date(Date().time + c.maxAge * 1000)
                        basicClientCookie.isSecure = c.secure
                        App.localCookieStore.addCookie(basicClientCookie)
                    }
                }
            }

            redirectUrl = ""
            // The redirect URL and CSRF token are read only for GET; for other methods both stay
            // "" in the result.
            if(httpMethod == HttpMethods.GET) {
                if(httpResponse.getLastHeader(ConstVariables.CLIENT_ID_HEADER) != null){
                    //Get Last Url
                    val curHost = HttpHost(request.scheme + "://" + request.authority)
                    val clientId = httpResponse.getLastHeader(ConstVariables.CLIENT_ID_HEADER).value
                    // With registerName "lobby" and a header value of "lobby", the request URL is
                    // returned; any other value gives "".
                    redirectUrl = if (registerName == clientId) {
                        if (request.uri.isAbsolute()) {
                            request.uri.toString()
                        } else {
                            // A relative request URI is prefixed with the request's scheme and
                            // authority.
                            curHost.toURI() + request.uri
                        }
                    } else {
                        //not my url
                        "";
                    }
                }


                if(httpResponse.getLastHeader(ConstVariables.X_CSRF_Token_HEADER) != null){
                    csrf_token = httpResponse.getLastHeader(ConstVariables.X_CSRF_Token_HEADER).value
                }
            }
            // A missing Content-Type becomes "", which fails the JSON check below.
            val contentType: String = httpResponse.getFirstHeader(ConstVariables.CONTENT_TYPE)?.value ?: ""
            statusCode = httpResponse.getCode()
            // A response with no entity is read as an empty body.
            val responseBody = httpResponse.entity?.let { EntityUtils.toString(it) } ?: ""

            // An empty body fails only when there is neither a redirect URL nor a token; otherwise
            // it falls through to the content-type checks.
            if(TextUtils.isEmpty(responseBody) && (redirectUrl == null || redirectUrl.isEmpty()) && (csrf_token == null || csrf_token.isEmpty())){
                outJson = JSONObject()
                outJson.put(HttpPassKeys.isSUCCESS,false)
                outJson.put(HttpPassKeys.MESSAGE,"Empty response!")
            }
            else if(!contentType.contains(ConstVariables.JSON_CONTENT_TYPE, true)) {
                // A non-JSON response counts as success only when a GET produced a redirect URL or
                // token; otherwise the body is returned as the message and flagged isHTML.
                if((redirectUrl != null && redirectUrl.isNotEmpty()) || (csrf_token != null && csrf_token.isNotEmpty())){
                    outJson = JSONObject()
                    outJson.put(HttpPassKeys.isSUCCESS, true)
                }
                else {
                    outJson = JSONObject()
                    outJson.put(HttpPassKeys.isSUCCESS, false)
                    outJson.put(HttpPassKeys.MESSAGE, responseBody)
                    outJson.put(HttpPassKeys.isHTML, true)
                }
            }
            else
            {
                // A JSON content type with an unparsable body gives a failure object instead of an
                // exception.
                try {
                    outJson = JSONObject(responseBody)
                } catch (e: Exception) {
                    outJson = JSONObject()
                    outJson.put(HttpPassKeys.isSUCCESS, false)
                    outJson.put(HttpPassKeys.MESSAGE, "Invalid response!")
                }
            }

            // Every path that reaches here adds the status code, redirect URL and token, which
            // onPostExecute reads back.
            outJson!!.put(HttpPassKeys.StatusCode,statusCode)
            outJson.put(HttpPassKeys.RedirectedUrl, redirectUrl)
            outJson.put(HttpPassKeys.csrf_token, csrf_token)

        }
        catch (e: Exception) {
            // Any failure, from the network or from parsing, leaves outJson null and keeps the
            // exception.
            mException = e
        }
        return outJson
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if(mListener != null) {
            // Only the first progress value is passed on.
            mListener!!.OnTaskProgress(values[0])
        }
    }

    override fun onPostExecute(result: JSONObject?) {
        HttpTaskManager.current.remove(this)
        // A null result means doInBackground threw; 500 stands for that case and sets no new
        // error, so the caught exception stays. Only 400, 401 and 404 replace mException, for
        // example 401 gives "401 Unauthorized!" even when the body is valid JSON.
        val statusCode:Int = if(result != null) result.getInt(HttpPassKeys.StatusCode) else 500
        when(statusCode){
            400 -> mException = Exception("400 Bad Request!")
            401 -> mException = Exception("401 Unauthorized!")
            404 -> mException = Exception("404 Api Not Found!")
        }
        if(mListener != null) {
            // false marks normal completion; onCancelled passes true with a null result.
            mListener!!.OnTaskCompleted(result, this, false)
        }
    }
    override fun onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the task is
        // removed from HttpTaskManager here as well.
        HttpTaskManager.current.remove(this)
        if(mListener != null) {
            mListener!!.OnTaskCompleted(null, this, true)
        }

    }

    /**
     * Set in the constructor; each task builds its own client and connection manager.
     */
    private var createdHttpClient : HttpClient?

    private fun createHttpClient() : HttpClient {
        var createdHttpClient :HttpClient? = null
        try {
            val trustUnsafe = java.lang.Boolean.parseBoolean(AppConfig.current.getApiItem("unsafe"))
            val requestConfig = RequestConfig.custom()
            // Redirect chains that revisit a URL are followed rather than rejected.
            requestConfig.setCircularRedirectsAllowed(true)

            // trustManager *******************************************************
            val trustManager: TrustManager?
            val sslContext: SSLContext = SSLContext.getInstance(ConstVariables.SSLContext_TLS)
            if(trustUnsafe){
                trustManager = object: X509TrustManager {
                    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) { }
                    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) { }
                    override fun getAcceptedIssuers(): Array<X509Certificate> { return emptyArray() }
                }
                sslContext.init(null, arrayOf(trustManager), SecureRandom())
            }
            else {
                // Server certificates are checked against the key store from
                // App.getTrustedKeyStore through the platform's default TrustManagerFactory
                // algorithm.
                val trustStore = App.getTrustedKeyStore()
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(trustStore)
                sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
            }
            // trustManager *******************************************************

            val sslSocketFactory = SSLConnectionSocketFactory(sslContext,DefaultHostnameVerifier())


            val schemeRegistry: Registry<ConnectionSocketFactory> = RegistryBuilder.create<ConnectionSocketFactory>().register("https", sslSocketFactory).build()

            // BasicHttpClientConnectionManager holds a single connection, so this client serves
            // one request at a time.
            val ccm: BasicHttpClientConnectionManager = BasicHttpClientConnectionManager(schemeRegistry)

            createdHttpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig.build()).setConnectionManager(ccm).build()

        } catch (e: Exception) {
            // On failure createdHttpClient stays null, and the cast on return then throws out of
            // the constructor.
            e.printStackTrace()
        }
        return createdHttpClient as HttpClient
    }

}
