/*
 * Shows a lobby screen that lists game rooms with the logged user's name, email, avatar and
 * balance, and lets the user enter a room. onCreate builds the views and wires the adapter's click
 * callbacks, and onResume redraws the avatar and balance and then fetches the room list.
 * reload_room_list hands the server data to refreshList, which writes an occupancy count into each
 * cached room before reloading the adapter. reload_user_amount fetches the balance and stores it
 * in App.bag under k_game_amount. Both onResume and the item click cast that cached value to
 * JSONObject, so it must already be stored there.
 */
package mn.ho.nnpoker.activities.Rooms

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.activities.SharedPerforms
import mn.ho.nnpoker.activities.Tables.NineTableActivity
import mn.ho.nnpoker.components.MyListView
import mn.ho.nnpoker.libraries.SocketClass
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider
import mn.ho.nnpoker.services.DataService
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener
import org.json.JSONArray
import org.json.JSONObject

class RoomListActivity : SocketClass() {
    private var sysNavHider: SystemUiVisibilityHider? = null
    var lvAdapter: RoomListAdapter? = null
    /**
     * Icons shown beside the balance text: the download icon while a balance request runs, the
     * money icon once it finishes.
     */
    private var mm_money: Drawable? = null
    private var mm_download: Drawable?=null
    private var TAG = "TEST"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The title feature is requested before setContentView, because Android throws if
        // requestWindowFeature is called after content has been set.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_room_list)

        mm_money = ResourcesCompat.getDrawable(this.resources, R.mipmap.desk_money, null)
        mm_download = ResourcesCompat.getDrawable(this.resources, R.mipmap.ic_action_download, null)

        val rootLayout = this.findViewById<RelativeLayout>(R.id.activity_layout)
        // The background is decoded from a bundled asset, and use closes the stream even if
        // decoding fails.
        rootLayout.background =
            this.assets.open("images/common/floor_wooden.jpg").use { Drawable.createFromStream(it, null) }

        // getString throws if the user JSON has no username, while the email line uses optString
        // and tolerates a missing key.
        findViewById<TextView>(R.id.tvUsername).text = App.loggedUser.getString("username") // name

        findViewById<TextView>(R.id.tvDescr).text =
            AppHelper.toStr(App.loggedUser.optString("email")) // email

        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.ivAvatarButton).setOnClickListener { SharedPerforms.callProfileActivity(this) }

        findViewById<TextView>(R.id.tvUserAmount).setOnClickListener {
            this.reload_user_amount()
        }

        findViewById<ImageView>(R.id.ivSettingsButton).setOnClickListener { SharedPerforms.callSettingsActivity(this) }

        lvAdapter = RoomListAdapter(this, R.layout.item_room_list_row)
        lvAdapter!!.setOnInfoClicked(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                App.showToast("setOnInfoClicked")
                return false
            }
        })
        lvAdapter!!.setOnItemClicked(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                // The cached balance is compared with the tapped room's required_balance. For
                // example, an amount of 500 against a requirement of 1000 shows a toast and stays
                // here. Otherwise the room JSON is passed as a string, and this activity is
                // finished so that backing out of the table does not return to it.
                val amount = (App.bag.getData(AppKeys.k_game_amount) as JSONObject).getInt("amount")
                if (amount < (any as JSONObject).getInt("required_balance")) {
                    App.showToast(R.string.msg_money_is_required)
                    return false
                }
                val bundle = Bundle()
                bundle.putString(ArgumentPassKeys.ARG_JSON_OBJECT, any.toString())
                val intent = Intent(this@RoomListActivity, NineTableActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
                finish()
                return false
            }
        })
        this.findViewById<MyListView>(R.id.roomListView).adapter = lvAdapter

        // The balance is fetched once at creation. Tapping the amount text fetches it again.
        reload_user_amount()

        // The hider runs again on every touch so the system bars are hidden after the user reveals
        // them.
        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        val avatar = GameHelper.getAvatarNameOfPlayer(App.loggedUser)
        if (!AppHelper.isEmpty(avatar)) {
            this.findViewById<ImageView>(R.id.ivAvatarButton).background =
                this.assets.open("avatars/" + avatar).use { Drawable.createFromStream(it, null) }
        }
        // The balance is shown at once from the cache. Only onCreate and a tap on the amount text
        // ask the server again.
        val gameAmount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
        this.findViewById<TextView>(R.id.tvUserAmount).text =
            AppHelper.formatMoney(gameAmount.getInt("amount"))

        reload_room_list()
    }

    /**
     * The first object of list maps keys of the form "room<id>" to arrays of users. For example, a
     * room with id 3 and "room3": [a, b] gets fillup 2, and a missing or empty array gives 0. The
     * cached k_game_room array is edited in place and shown, so the response supplies occupancy
     * only, not the rooms themselves.
     */
    fun refreshList(list: JSONArray) {
        val roomUsers = list.getJSONObject(0)
        val roomList = App.bag.getData(AppKeys.k_game_room) as JSONArray

        if (roomUsers != null) {
            for (i in 0..(roomList.length() - 1)) {
                val jo = roomList.getJSONObject(i)
                val ja1 = roomUsers.optJSONArray("room" + jo.getInt("id"))
                if (ja1 != null && ja1.length() > 0) {
                    jo.put("fillup", ja1.length())
                } else {
                    jo.put("fillup", 0)
                }
            }
        }
        // The adapter is cleared before adding so that it holds exactly the current rooms and no
        // duplicates.
        lvAdapter?.clearItems()
        lvAdapter?.addItems(roomList)
        this.findViewById<MyListView>(R.id.roomListView).invalidate()
    }

    fun reload_room_list() {
        DataService().getRoomList(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

            }

            override fun OnTaskCompleted(
                result: JSONObject?,
                asyncTask: AsyncTaskInterface,
                isCancelled: Boolean
            ) {
                // A null result, or an isSUCCESS flag that is false or missing, shows the generic
                // error toast and leaves the list unchanged.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val ja = result.getJSONArray(HttpPassKeys.DATA)
                    refreshList(ja)
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }

            override fun OnTaskProgress(progress: Int?) {

            }
        })
    }

    fun reload_user_amount() {
        DataService().getUserAmount(object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                // The download icon is shown while the request runs.
                this@RoomListActivity.findViewById<TextView>(R.id.tvUserAmount)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        mm_download, null, null, null
                    )
            }

            override fun OnTaskCompleted(
                result: JSONObject?,
                asyncTask: AsyncTaskInterface,
                isCancelled: Boolean
            ) {
                // The money icon is restored before the success check, so it comes back whether or
                // not the request succeeded.
                this@RoomListActivity.findViewById<TextView>(R.id.tvUserAmount)
                    .setCompoundDrawablesWithIntrinsicBounds(mm_money, null, null, null)
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val ja = result.getJSONArray(HttpPassKeys.DATA)
                    // Only the first element of DATA is cached. It is then read back from App.bag
                    // for display, so the text shows exactly what the next room click will compare
                    // against.
                    App.bag.setData(AppKeys.k_game_amount, ja.getJSONObject(0))
                    val gameAmount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                    this@RoomListActivity.findViewById<TextView>(R.id.tvUserAmount).text =
                        AppHelper.formatMoney(gameAmount.getInt("amount"))
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }

            override fun OnTaskProgress(progress: Int?) {

            }
        })
    }
}
