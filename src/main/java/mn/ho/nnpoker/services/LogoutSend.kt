/*
 * Sends a logout request: reads the authLogout URL from the url section of AppConfig, then posts
 * the given id as user_id through an HttpAsyncTask without waiting for or reading a reply.
 */
package mn.ho.nnpoker.services

import android.util.Log

import mn.ho.system.core.AppConfig
import mn.ho.system.net.HttpAsyncTask
import mn.ho.system.net.HttpMethods
import mn.ho.system.net.HttpParameters

class LogoutSend{
    private lateinit var mAuthService:AuthService

    fun Logout(id: Int){

        Log.d("LOGOUT CLASS", "******** IN LOGOUT FUNC ******")

        // Throws if the url section has no authLogout entry.
        val url_logout = AppConfig.current.getUrlItem("authLogout")
        val aParams = HttpParameters()
        aParams.add("user_id", id)
        val asyncLogout = HttpAsyncTask(HttpMethods.POST)
        asyncLogout.setUrlPart(url_logout)
        asyncLogout.setParamArray(aParams)
        asyncLogout.execute()

    }
}
