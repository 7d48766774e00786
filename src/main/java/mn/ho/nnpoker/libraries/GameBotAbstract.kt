/*
 * Connects the game screen to a per-room Socket.IO bot server and passes its events to subclass
 * hooks. initSocket records the activity and room, sizes the per-seat collections from the room
 * capacity, and builds the socket once through makeSocket. makeSocket sets up an OkHttp client
 * with a TLS context, cookies copied from the app's local store and timeouts from AppConfig, then
 * initSocket registers the listeners and connects. Each listener switches to the activity's UI
 * thread, casts the first argument to JSONObject and calls the matching protected hook, sending
 * any exception to onRejected. The send methods emit only while a connected socket exists, and
 * destroySocket detaches and disconnects it.
 */
package mn.ho.nnpoker.libraries

import android.app.Activity
import android.util.Log

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.models.RoundTurnItem
import mn.ho.system.constants.ConstVariables
import mn.ho.system.core.AppConfig
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.UrlHelper

import okhttp3.Cookie
import okhttp3.OkHttpClient

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses react to server traffic by overriding the protected on* hooks. The setOnFire* methods
 * do nothing here.
 */
abstract class GameBotAbstract {
    /**
     * Shared by makeSocket, the send methods and destroySocket. It is null before initSocket and
     * after destroySocket.
     */
    private var mSocket: Socket? = null
    /**
     * Every listener dereferences this with !!, so events must not arrive before initSocket has
     * set it.
     */
    private var mActivity: Activity? = null
    var myRoomInfo: JSONObject = JSONObject()
        private set
    var myUserInfo: JSONObject = JSONObject()
        private set
    /**
     * Starts at -1, outside the seat range 0 until capacity, to mean "not yet known". This class
     * never assigns it.
     */
    var mySeatIndex: Int = -1
    var myMatchStateId: Int = -1
    /**
     * initSocket appends one false per seat, so index i lines up with seat i.
     */
    val gameMatchIndexes: JSONArray = JSONArray()
    val gameMatchPlayers: JSONObject = JSONObject()
    val gameMatchItems: JSONObject = JSONObject()
    /**
     * initSocket adds one RoundTurnItem per seat, built with that seat's index.
     */
    val roundActionHistory = ArrayList<RoundTurnItem>()

    /**
     * Set true when a "detected" event arrives and reset by destroySocket.
     */
    private var isSocketDetected = false
    /**
     * Seat indexes for the current hand. They hold -1 until a subclass fills them, since nothing
     * in this class assigns them.
     */
    internal var dealerToIndex = -1
    internal var smallBlindIndex = -1
    internal var bigBlindIndex = -1
    internal var turnToIndex = -1
    internal var prevTurnToIndex = -1

    // server-аас холбогдсон эсвэл найдаж байна гэсэн мэдээлэл ирэхэд ажиллана
    protected open fun onDetected(data: JSONObject) {}
    /**
     * The flag is set before the hook runs, so onDetected already sees the connection as
     * confirmed.
     */
    private val _on_Detected = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                isSocketDetected = true // serverт тоглогчийн холболтыг баталгаажуулсан
                onDetected(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireDetected(eventListener: OnFireEventListener) {}

    // server талтай оролцсон байсан бол state ирэхэд ажиллана
    protected open fun onGameState(data: JSONObject) {}
    private val _on_GameState = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onGameState(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireGameState(eventListener: OnFireEventListener) {}

    // togoophiin mess irwel ajillana
    protected open fun onGamePlay(data: JSONObject) {}
    private val _on_GamePlay = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onGamePlay(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireGamePlay(eventListener: OnFireEventListener) {}

    // server-ийн game_ping хариу ирэхэд ажиллана
    protected open fun onGamePong(data: JSONObject) {}
    /**
     * Registered on the "game_ping" event name, the same name sendGamePing emits, so the server's
     * reply to a ping lands here.
     */
    private val _on_GamePong = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onGamePong(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireGamePong(eventListener: OnFireEventListener) {}

    // uiд zaaval emit drop hiihed bol boch handle hiij bolno
    protected open fun onRejected(any: Any) {}
    open fun setOnFireRejected(eventListener: OnFireEventListener) {}

    // togloom event ded server talaas ogdog msg hurragch iravel ajillana
    protected open fun onUserJoined(data: JSONObject) {}
    private val _on_UserJoined = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onUserJoined(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireUserJoined(eventListener: OnFireEventListener) {}

    // togloom event ded server talaas ogdog msg hurragch iravel ajillana
    protected open fun onUserLeft(data: JSONObject) {}
    private val _on_UserLeft = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onUserLeft(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireUserLeft(eventListener: OnFireEventListener) {}

    // togloom event ded server talaas ogdog msg hurragch iravel ajillana
    protected open fun onCardVisible(data: JSONObject) {}
    private val _on_CardVisible = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            try {
                onCardVisible(args[0] as JSONObject)
            } catch (e: Exception) { onRejected(e) }
        }
    }
    open fun setOnFireCardVisible(eventListener: OnFireEventListener) {}

    /**
     * When the socket is missing or not connected, the message is dropped rather than buffered,
     * and nothing reaches onRejected.
     */
    fun sendUserJoined(data: JSONObject) {
        if (myRoomInfo != null && mSocket != null && mSocket!!.connected()) {
            mSocket!!.emit("user_joined", data)
        }
    }

    fun sendGameState(data: JSONObject) {
        if (myRoomInfo != null && mSocket != null && mSocket!!.connected()) {
            mSocket!!.emit("game_state", data)
        }
    }

    fun sendGamePlay(data: JSONObject) {
        if (myRoomInfo != null && mSocket != null && mSocket!!.connected()) {
            mSocket!!.emit("game_play", data)
        }
    }

    fun sendGamePing(data: JSONObject) {
        if (myRoomInfo != null && mSocket != null && mSocket!!.connected()) {
            mSocket!!.emit("game_ping", data)
        }
    }

    fun sendUserCardVisibilty(data: JSONObject) {
        if (myRoomInfo != null && mSocket != null && mSocket!!.connected()) {
            mSocket!!.emit("card_visible", data)
            // Logs each card_visible payload at error level under the tag TEST.
            Log.e("TEST", "sending data to bot server : $data")
        }
    }

    /**
     * Shows a toast, then hands the whole args array to onRejected rather than a JSONObject.
     */
    private val onDisconnect = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            App.showToast(R.string.bot_disconnected)
            onRejected(args)
        }
    }
    private val onConnectError = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            App.showToast(R.string.bot_connection_error)
            onRejected(args)
        }
    }
    private val onSocketError = Emitter.Listener { args ->
        mActivity!!.runOnUiThread {
            App.showToast(R.string.bot_error)
            onRejected(args)
        }
    }

    /**
     * Copies each cookie from App.localCookieStore into an OkHttp Cookie so the socket requests
     * carry the app's session. A null cookie list becomes an empty list.
     */
    private fun makeCookieJar(): PersistentCookieJar {
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(App.context))
        cookieJar.saveFromResponse(null, App.localCookieStore.cookies?.let { cookies ->
            cookies.map { nativeCookie ->
                Cookie.Builder().name(nativeCookie.name).value(nativeCookie.value)
                    .domain(nativeCookie.domain).let {
                        // The Cookie.Builder calls change the builder itself, so their results
                        // need not be reassigned. The secure flag is added only for secure
                        // cookies, and a null path keeps the builder's default.
                        if (nativeCookie.isSecure) it.secure()
                        if (null != nativeCookie.path) it.path(nativeCookie.path)
                        it.expiresAt(nativeCookie.expiryDate.time)
                        it.build()
                    }
            }
        }?: emptyList())
        return cookieJar
    }

    private fun makeSocket(roomInfo: JSONObject): Socket? {
        // An existing socket is returned as is, so the config items below are read only when the
        // first socket is created.
        if (mSocket != null) return mSocket
        val useUnsafe = AppConfig.current.getApiItem("unsafe").toBoolean()
        // Both values are parsed from config strings. A non-numeric bot_timeout throws
        // NumberFormatException, which initSocket's catch passes to onRejected.
        val botTimeout = AppConfig.current.getApiItem("bot_timeout").toLong()
        val trustManager: X509TrustManager
        val sslContext: SSLContext = SSLContext.getInstance(ConstVariables.SSLContext_TLS)
        if (useUnsafe) {
            // Create a trust manager that does not validate certificate chains
            val trustAllCerts: Array<TrustManager> = arrayOf(
                object : X509TrustManager {
                    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {}
                    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
            )
            // Install the all-trusting trust manager
            sslContext.init(null, trustAllCerts, SecureRandom())
            trustManager = trustAllCerts[0] as X509TrustManager
        } else {
            // Builds trust from the app's own key store. The factory's first trust manager is cast
            // to X509TrustManager because OkHttp needs it alongside the socket factory.
            val trustedKeyStore: KeyStore = App.getTrustedKeyStore()
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(trustedKeyStore)
            // Create an SSLContext that uses our TrustManager
            sslContext.init(null, trustManagerFactory.trustManagers, SecureRandom())
            trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
        }
        // The connect timeout is fixed at CONNECT_TIMEOUT seconds, while read and write use
        // bot_timeout. For example, a bot_timeout of "30" gives 30-second reads and writes.
        val okHttpClient = OkHttpClient
            .Builder()
            .hostnameVerifier(DefaultHostnameVerifier())
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .cookieJar(makeCookieJar())
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(botTimeout, TimeUnit.SECONDS)
            .writeTimeout(botTimeout, TimeUnit.SECONDS)
            .build()

        val options = IO.Options().apply {
            forceNew = AppConfig.current.getApiItem("bot_forceNew").toBoolean()
            secure = AppConfig.current.getApiItem("bot_secure").toBoolean()
            // The same client serves both polling HTTP calls and websocket connections, so both
            // get the same TLS setup, cookies and timeouts.
            callFactory = okHttpClient
            webSocketFactory = okHttpClient
            // Websocket is listed first, so it is tried before polling.
            transports = arrayOf("websocket", "polling")
        }
        // Each room gets its own path. A room with id 7 asks UrlHelper.botUrl for "room-7", and a
        // missing id throws a JSONException inside initSocket's try.
        mSocket = IO.socket(UrlHelper.botUrl("room-${roomInfo.getInt("id")}"), options)

        return mSocket
    }

    fun initSocket(activity: Activity, roomInfo: JSONObject) {
        mActivity = activity
        myRoomInfo = roomInfo
        myUserInfo = App.loggedUser
        // A capacity of 6 runs i from 0 to 5, adding six false entries and six RoundTurnItems.
        for(i in 0 .. roomInfo.getInt("capacity") - 1) {
            gameMatchIndexes.put(false)
            roundActionHistory.add(RoundTurnItem(i))
        }
        try {
            // All listeners are attached before connect so that events arriving right after the
            // handshake are not lost.
            mSocket = makeSocket(roomInfo)
            mSocket!!.on(Socket.EVENT_DISCONNECT, onDisconnect)
            mSocket!!.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
            mSocket!!.on(Socket.EVENT_ERROR, onSocketError)

            mSocket!!.on("detected", _on_Detected)
            mSocket!!.on("game_state", _on_GameState)
            mSocket!!.on("game_play", _on_GamePlay)
            mSocket!!.on("game_ping", _on_GamePong)
            mSocket!!.on("user_joined", _on_UserJoined)
            mSocket!!.on("user_left", _on_UserLeft)
            mSocket!!.on("card_visible", _on_CardVisible)
            mSocket!!.connect()
        } catch (e: Exception) {
            onRejected(e)
        }
    }

    fun destroySocket() {
        val local = mSocket?: return // event listener_c бүрэн салгана
        isSocketDetected = false
        // Every event name is detached before disconnect is called. This means the disconnect
        // triggered here does not show the toast or reach onRejected.
        local.off(Socket.EVENT_CONNECT)
        local.off(Socket.EVENT_CONNECT_ERROR)
        local.off(Socket.EVENT_CONNECTING)
        local.off(Socket.EVENT_DISCONNECT)
        local.off(Socket.EVENT_ERROR)
        local.off("detected")
        local.off("game_state")
        local.off("game_play")
        local.off("game_ping")
        local.off("user_joined")
        local.off("user_left")
        local.off("card_visible")

        local.disconnect()
        // Clearing the field makes a later makeSocket build a new socket instead of returning this
        // disconnected one.
        mSocket = null
    }

    companion object {
        /**
         * A number of seconds, used only as the OkHttp connect timeout.
         */
        val CONNECT_TIMEOUT = 10L
    }
}
