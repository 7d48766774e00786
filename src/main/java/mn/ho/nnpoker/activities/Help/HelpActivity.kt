/*
 * Shows help content fetched from the server in a WebView with JavaScript enabled. onCreate
 * configures the WebView and starts the request through reload_help_list. On success, refreshList
 * passes each item's "content" HTML to the same WebView. Because each loadData call replaces the
 * page, the view ends up showing the last item, and an empty list leaves it unchanged.
 */
package mn.ho.nnpoker.activities.Help

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.services.DataService
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<WebView>(R.id.web_viewer).webChromeClient = WebChromeClient()
        // LOAD_DEFAULT lets the WebView use cached resources under normal HTTP cache rules.
        findViewById<WebView>(R.id.web_viewer).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.web_viewer).settings.javaScriptEnabled = true
        reload_help_list()
    }

    @Throws(JSONException::class)
    fun refreshList(list: JSONArray) {
        // With length 0 the range 0..-1 is empty, so nothing is loaded.
        for (i in 0..list.length() - 1) {
            val item = list.getJSONObject(i)
            val content = item.getString("content")
            // Each call replaces the current page rather than appending to it.
            findViewById<WebView>(R.id.web_viewer).loadData(content, "text/html", "UTF-8")
        }
    }

    fun reload_help_list() {
        val service = DataService()
        service.getHelpList(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

            }

            override fun OnTaskProgress(progress: Int?) {

            }

            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // A missing or false success flag, or a null result, falls through to the error
                // toast.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    // getJSONArray throws JSONException if DATA is absent or is not an array.
                    val list_items = result.getJSONArray(HttpPassKeys.DATA)
                    refreshList(list_items)
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }

        })
    }
}
