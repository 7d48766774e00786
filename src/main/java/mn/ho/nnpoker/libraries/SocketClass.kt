package mn.ho.nnpoker.libraries

import android.support.v7.app.AppCompatActivity
import android.util.Log

import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpAsyncTask
import mn.ho.system.net.HttpMethods
import mn.ho.system.net.HttpParameters
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

open class SocketClass : AppCompatActivity() {
    private var socketName: String = ""
    private var socketRandom: Long = 0

    fun setName(name: String) {
        socketName = name
    }

    fun setRandom(random: Long) {
        socketRandom = random
    }

    /**
     * Sends the user name and the random number, which also go with the login, to the game
     * server through the HTTP task, off the main thread. A failure is only logged.
     */
    fun Run() {
        val parameters = HttpParameters()
        parameters.add("username", socketName)
        parameters.add("random", socketRandom)

        val http = HttpAsyncTask(HttpMethods.POST)
        http.setUrlPart("game/gsocket")
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}
            override fun OnTaskProgress(progress: Int?) {}
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                if (result?.optBoolean(HttpPassKeys.isSUCCESS) != true)
                    Log.w("SocketClass", "Run failed: $result", asyncTask.error)
            }
        })
        http.execute()
    }
}
