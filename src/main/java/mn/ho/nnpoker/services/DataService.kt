/*
 * Sends game-data requests: avatar and settings updates, a money request, and reads of balance,
 * rooms, feeds, help entries and per-user startup data. Unlike AuthService, each path is a fixed
 * "game/..." string, not a config item. Every method builds an HttpAsyncTask, attaches the
 * caller's listener and executes it. The listener is the only way results come back.
 */
package mn.ho.nnpoker.services

import mn.ho.system.core.ServiceInterface
import mn.ho.system.net.HttpAsyncTask
import mn.ho.system.net.HttpMethods
import mn.ho.system.net.HttpParameters
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class DataService : ServiceInterface {
    //put avatar ==================================
    fun postMyAvatar(value: String, onHttpTaskListener: OnHttpTaskListener) {

        //Set up parameters
        val parameters = HttpParameters()
        // The avatar goes as a single "value" parameter in the POST body.
        parameters.add("value", value)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)

        // The path is relative; the task resolves it against its own base URL.
        http.setUrlPart("game/gmyavatar")
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //post settings ==================================
    fun postMySettings(newemail: String, newpassword: String, onHttpTaskListener: OnHttpTaskListener) {

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("newemail", newemail)
        // Both new values are sent together, even if the caller changes only one.
        parameters.add("newpassword", newpassword)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)

        http.setUrlPart("game/gmyset")
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //post game request ==================================
    fun postGameRequest(args: JSONObject, onHttpTaskListener: OnHttpTaskListener) {

        //Set up parameters
        val parameters = HttpParameters()
        // Each field is read from args before any request starts. A missing key, or a value that
        // can't be converted, makes JSONObject throw JSONException, and nothing is sent.
        parameters.add("user_id", args.getInt("user_id"))
        parameters.add("bank_id", args.getInt("bank_id"))
        parameters.add("iotype_id", args.getInt("iotype_id"))
        // accnumber is read as a Long so that account numbers beyond the Int range fit.
        parameters.add("accnumber", args.getLong("accnumber"))
        parameters.add("value", args.getString("value"))
        // money is read as an Int, while value is read as a String.
        parameters.add("money", args.getInt("money"))
        parameters.add("description", args.getString("description"))

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)

        http.setUrlPart("game/grequest")
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }


    //get user amount ==================================
    fun getUserAmount(onHttpTaskListener: OnHttpTaskListener) {

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        // A parameterless GET, like the room, feed and help reads below.
        http.setUrlPart("game/gamount")
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
    //get rooms ==================================
    fun getRoomList(onHttpTaskListener: OnHttpTaskListener) {

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart("game/grooms")
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
    //get feeds ==================================
    fun getFeedList(onHttpTaskListener: OnHttpTaskListener) {

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart("game/gfeeds")
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
    //get helps ==================================
    fun getHelpList(onHttpTaskListener: OnHttpTaskListener) {

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart("game/ghelps")
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //Get init data ==================================
    fun getPreparedData(user_id: Int, onHttpTaskListener: OnHttpTaskListener) {

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        // The user id is put straight into the path; for example, user_id 7 requests
        // "game/prepared/7".
        http.setUrlPart("game/prepared/$user_id")
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
}
