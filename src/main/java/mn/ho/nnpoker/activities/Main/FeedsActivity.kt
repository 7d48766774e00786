/*
 * Full-screen screen that shows the logged-in user's name, email and game amount above a feed
 * list. onCreate wires the header buttons and a FeedListAdapter. onResume shows the amount cached
 * in App.bag and fetches the feed, replacing the list contents on success. Tapping the amount
 * fetches it again: the label shows a download icon while the request runs and the money icon when
 * it ends, and the new value is stored in App.bag before it is shown. The system UI hider runs on
 * creation and again on every touch the activity itself receives.
 */
package mn.ho.nnpoker.activities.Main

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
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
import mn.ho.nnpoker.activities.SharedPerforms
import mn.ho.nnpoker.components.MyListView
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

class FeedsActivity : AppCompatActivity() {
    private var sysNavHider: SystemUiVisibilityHider? = null

    /**
     * Loaded once in onCreate and used as the left icon of the amount label: download while a
     * request runs, money once it completes.
     */
    private var mm_download: Drawable? = null
    private var mm_money: Drawable? = null

    var lvAdapter: FeedListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both window calls come before setContentView, because Android rejects
        // requestWindowFeature once content has been set.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feeds)

        mm_money = ResourcesCompat.getDrawable(resources, R.mipmap.desk_money, null)
        mm_download = ResourcesCompat.getDrawable(resources, R.mipmap.ic_action_download, null)

        val activity_layout = findViewById<RelativeLayout>(R.id.activity_layout)
        // use closes the asset stream after the drawable is decoded.
        activity_layout.background = assets.open("images/common/floor_wooden.jpg").use { Drawable.createFromStream(it, null) }

        // Display loggedUser information
        var target = findViewById<TextView>(R.id.tvUsername)
        // getString throws if the cached user has no username. The email uses optString, so a
        // missing email does not throw.
        target.text = App.loggedUser.getString("username")

        target = findViewById<TextView>(R.id.tvDescr)
        target.text = AppHelper.toStr(App.loggedUser.optString("email"))

        // Back button
        var button = findViewById<ImageView>(R.id.ivBackButton)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        // Avatar
        button = findViewById<ImageView>(R.id.ivAvatarButton)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SharedPerforms.callProfileActivity(this@FeedsActivity)
            }
        })

        // Amount
        target = findViewById<TextView>(R.id.tvUserAmount)
        target.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                reload_user_amount()
            }
        })

        // Settings
        button = findViewById<ImageView>(R.id.ivSettingsButton)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                SharedPerforms.callSettingsActivity(this@FeedsActivity)
            }
        })

        // listView
        this.lvAdapter = FeedListAdapter(this@FeedsActivity, R.layout.item_feed_list_row)
        // The info button only shows a toast.
        this.lvAdapter!!.setOnInfoClicked(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                App.showToast("setOnInfoClicked")
                return false
            }
        })
        this.lvAdapter!!.setOnItemClicked(object : OnFireEventListener {
            override fun onFire(v: View?, any: Any?): Boolean {
                var data = Bundle()
                data.putString(ArgumentPassKeys.ARG_JSON_OBJECT, any.toString())
                return false
            }
        })

        var listView = findViewById<MyListView>(R.id.feedListView)
        listView.setAdapter(this.lvAdapter)


        // The hider is built after the content view is set and wraps this window.
        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // onTouchEvent only sees touches that no child view consumed, so taps on buttons or list
        // rows do not re-run the hider.
        sysNavHider?.run()
        return super.onTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()

        // Amount
        var amount = (App.bag.getData(AppKeys.k_game_amount) as JSONObject)
        var target = findViewById<TextView>(R.id.tvUserAmount)
        target.text = AppHelper.formatMoney(amount.getInt("amount"))

        // The feed is fetched again on every resume, not only on first creation.
        reload_feed_list()
    }

    fun refreshList(list: JSONArray) {
        // Clears first, then relies on addItems to notify once for the whole replacement.
        if (this.lvAdapter != null) this.lvAdapter?.clearItems()
        if (this.lvAdapter != null) this.lvAdapter?.addItems(list)
    }

    fun reload_feed_list() {
        var dataService = DataService()
        dataService.getFeedList(object: OnHttpTaskListener {
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // optBoolean gives false when the flag is absent. A null result or a failed call
                // shows an error toast and leaves the current list unchanged.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    var jlist = result.getJSONArray(HttpPassKeys.DATA)
                    this@FeedsActivity.refreshList(jlist)
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }

            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) { }
            override fun OnTaskProgress(progress: Int?) { }
        })
    }

    fun reload_user_amount() {
        var dataService = DataService()
        dataService.getUserAmount(object: OnHttpTaskListener {
            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                var target = findViewById<TextView>(R.id.tvUserAmount)
                // The money icon is restored before the result is checked, so the loading icon is
                // cleared on failure too.
                target.setCompoundDrawablesWithIntrinsicBounds(mm_money, null, null, null)

                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val dArray: JSONArray = result.getJSONArray(HttpPassKeys.DATA)

                    // data resolved
                    App.bag.setData(AppKeys.k_game_amount, dArray.getJSONObject(0))
                    // The value is read back from App.bag, the same path onResume uses, so both
                    // show the same stored object.
                    var amount = (App.bag.getData(AppKeys.k_game_amount) as JSONObject)
                    var target = findViewById<TextView>(R.id.tvUserAmount)
                    target.text = AppHelper.formatMoney(amount.getInt("amount"))
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }
            // Runs when the request starts and switches to the download icon until OnTaskCompleted
            // puts back the money icon.
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                var target = findViewById<TextView>(R.id.tvUserAmount)
                target.setCompoundDrawablesWithIntrinsicBounds(mm_download, null, null, null)
            }
            override fun OnTaskProgress(progress: Int?) { }
        })
    }
}
