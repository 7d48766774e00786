/*
 * Sends authentication requests: login, logout, password reset, signup, user info and password
 * change. Each method reads its endpoint from AppConfig's URL items, optionally fills
 * HttpParameters, and starts an HttpAsyncTask with the given listener. The call returns at once,
 * and results arrive only through that listener. Each "Peek" method sends a GET with no parameters
 * to the same endpoint as its POST counterpart.
 */
package mn.ho.nnpoker.services

import mn.ho.system.core.AppConfig
import mn.ho.system.core.ServiceInterface
import mn.ho.system.net.HttpAsyncTask
import mn.ho.system.net.HttpMethods
import mn.ho.system.net.HttpParameters
import mn.ho.system.net.OnHttpTaskListener

class AuthService : ServiceInterface {

    private val TAG = "NNStars"

    //===========LOGIN=============

    fun FB_Login(email: String, password: String, onHttpTaskListener: OnHttpTaskListener) {

        // If the config lacks "authLoginFB", the URL value is whatever getUrlItem returns for a
        // missing item.
        val url = AppConfig.current.getUrlItem("authLoginFB")

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("email", email)
        parameters.add("password", password)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)
        //set remoteUrl
        http.setUrlPart(url)
        //set httpParameters
        http.setParamArray(parameters)
        //Send
        http.setOnHttpTaskListener(onHttpTaskListener)
        // execute starts the request in the background; the response reaches onHttpTaskListener.
        http.execute()
    }

    //===========LOGIN=============
    fun LoginPeek(email: String, password: String, onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authLogin")

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET, "api")

        http.setUrlPart(url)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
    //===========LOGIN=============
    fun Login(username: String, password: String, random: Long, version: Int, onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authLogin")

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("username", username)
        parameters.add("password", password)
        // The random value and client version go with the credentials in the same POST body.
        parameters.add("random", random)
        parameters.add("version", version)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)
        //set remoteUrl
        http.setUrlPart(url)
        //set httpParameters
        http.setParamArray(parameters)
        //Send
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }


    //===========LOGOUT=============
    fun Logout(userId: Int, onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authLogout")

        //Set up parameters
        val parameters = HttpParameters()
        // The id is sent as a body parameter, not in the path as Info and Change do.
        parameters.add("user_id", userId)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)
        http.setUrlPart(url)
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //===========RESET=============
    fun ResetPasswordPeek(onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authReset")

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart(url)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
    //===========RESET=============
    fun ResetPassword(email: String, onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authReset")

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("email", email)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)

        http.setUrlPart(url)
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //===========SIGNUP=============
    fun SignupPeek(onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authSignup")

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart(url)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //===========SIGNUP=============
    fun Signup(username: String, password: String, onHttpTaskListener: OnHttpTaskListener) {

        val url = AppConfig.current.getUrlItem("authSignup")

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("username", username)
        parameters.add("password", password)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.POST)

        http.setUrlPart(url)
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //===========Info=============
    fun Info(user_id: Int, onHttpTaskListener: OnHttpTaskListener) {

        var url = AppConfig.current.getUrlItem("getUserInfo")

        // The user id becomes the last path segment; for example, user_id 42 turns a configured
        // "users" into "users/42".
        url += "/$user_id"


        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.GET)

        http.setUrlPart(url)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }

    //===========Change=============
    fun Change(user_id: Int, password: String, onHttpTaskListener: OnHttpTaskListener) {

        var url = AppConfig.current.getUrlItem("putChange")

        // The same path rule as Info: user_id 7 appends "/7" to the configured putChange URL.
        url += "/$user_id"

        //Set up parameters
        val parameters = HttpParameters()
        parameters.add("password", password)

        /**
         * Execute Async Task.
         *
         */
        val http = HttpAsyncTask(HttpMethods.PUT)

        http.setUrlPart(url)
        http.setParamArray(parameters)
        http.setOnHttpTaskListener(onHttpTaskListener)
        http.execute()
    }
}
