/*
 * Runs the home screen after login. It paints the menu and profile area from bundled assets, sends
 * menu taps to other screens, and keeps the shown money amount in step with the server. Money
 * requests go through a dialog, then DataService posts them. A success stores the returned amount
 * under AppKeys.k_game_amount in App.bag, and three seconds later, on a Timer thread, closes the
 * loading dialog and pokes mHandler for a toast. Input-type requests are throttled by a
 * five-minute window whose end compareTime keeps as a stamp in shared preferences. Leaving,
 * whether through the exit dialog or destruction, ends the whole process.
 */
package mn.ho.nnpoker.activities.Main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.activities.Gialogs.ViewDialog
import mn.ho.nnpoker.activities.SharedPerforms
import mn.ho.nnpoker.libraries.SocketClass
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider
import mn.ho.nnpoker.models.TransparentDialog
import mn.ho.nnpoker.services.DataService
import mn.ho.nnpoker.services.OnClearFromRecentService
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper
import mn.ho.system.helpers.ResourceHelper
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class MainActivity : SocketClass() {
    /**
     * Created at the end of onCreate and run again on every touch, so the system bars are hidden
     * again after the user reveals them.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null
    /**
     * Swapped in as the left icon of the amount text by reload_user_amount: the download icon
     * while loading, the money icon once the request ends.
     */
    private var mm_money: Drawable? = null
    private var mm_download: Drawable? = null
    var TAG= "TEST"

    /**
     * Built during field init on the main thread, so it is bound to that thread's looper. Every
     * message, whatever its contents, gives the same log line and success toast.
     */
    val mHandler = object : Handler(){
        override fun handleMessage(msg: Message) {
            Log.d(TAG, "successfully")
            App.showToast(R.string.sysmsg_request_saved_success, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // remove title bar
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Android requires requestWindowFeature before setContentView; calling it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)

        startService(Intent(baseContext, OnClearFromRecentService::class.java))
        val prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Read here only for the log line.
        val isDeviceSwiped = prefs.getBoolean(getString(R.string.is_device_swiped), false)
        Log.e(TAG,"*** is device swiped before *** $isDeviceSwiped")
        mm_money = ResourcesCompat.getDrawable(resources, R.mipmap.desk_money, null)
        mm_download = ResourcesCompat.getDrawable(resources, R.mipmap.ic_action_download, null)
        val activity_layout = findViewById<RelativeLayout>(R.id.activity_layout)
        val ims = assets.open("images/main_background.jpg")
        val d = Drawable.createFromStream(ims, null)
        ims.close()
        activity_layout.background = d

        // HOME MENU SECTION
        var bm = ResourceHelper.getBitmapFromAsset("images/common/rooms.png", assets)
        var iv = findViewById<ImageView>(R.id.ivRoomsMenu)
        iv.setImageBitmap(bm)
        bm = ResourceHelper.getBitmapFromAsset("images/common/newsfeed.png", assets)
        iv = findViewById<ImageView>(R.id.ivFeedsMenu)
        iv.setImageBitmap(bm)
        bm = ResourceHelper.getBitmapFromAsset("images/common/setmoney.png", assets)
        iv = findViewById<ImageView>(R.id.ivSetMoneyMenu)
        iv.setImageBitmap(bm)
        bm = ResourceHelper.getBitmapFromAsset("images/common/getmoney.png", assets)
        iv = findViewById<ImageView>(R.id.ivGetMoneyMenu)
        iv.setImageBitmap(bm)
        // set handler
        iv = findViewById<ImageView>(R.id.ivRoomsMenu)
        iv.setOnClickListener { SharedPerforms.callRoomsActivity(this@MainActivity) }
        iv = findViewById<ImageView>(R.id.ivFeedsMenu)
        iv.setOnClickListener { SharedPerforms.callFeedsActivity(this@MainActivity) }
        iv = findViewById<ImageView>(R.id.ivSetMoneyMenu)
        // Passing false only checks the window and does not start a new one; the window starts
        // after the server accepts an input request. The get-money button has no such check.
        iv.setOnClickListener { if(compareTime(false)){
            call_request_dialog(ViewDialog.REQUEST_TYPE_INPUT)
        } else { App.showToast(R.string.sysmsg_send_request_after_while, true)} }
        iv = findViewById<ImageView>(R.id.ivGetMoneyMenu)
        iv.setOnClickListener { call_request_dialog(ViewDialog.REQUEST_TYPE_OUTPUT) }

        // SETTINGS SECTION
        var tv = findViewById<TextView>(R.id.tvUsername)
        // getString throws if "username" is missing, while the email uses optString and so
        // tolerates a missing field.
        tv.text = App.loggedUser.getString("username")
        tv = findViewById<TextView>(R.id.tvDescr)
        tv.text = AppHelper.toStr(App.loggedUser.optString("email"))
        iv = findViewById<ImageView>(R.id.ivAvatarButton)
        iv.setOnClickListener { SharedPerforms.callProfileActivity(this@MainActivity) }
        tv = findViewById<TextView>(R.id.tvUserAmount)
        tv.setOnClickListener { reload_user_amount() }
        iv = findViewById<ImageView>(R.id.ivSettingsButton)
        iv.setOnClickListener { SharedPerforms.callSettingsActivity(this@MainActivity) }

        // music
        GameHelper.playMusic(this, "background.wav")

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run() // SHOW & HIDE NavigationBar
    }

    /**
     * A member extension, visible only inside this class. Calendar carries overflow into larger
     * fields, so adding 5 minutes to a time ending 23:58:00 rolls over to 00:03:00 of the next
     * day.
     */
    fun Date.add(calendarField: Int, amount: Int): Date {
        val c = Calendar.getInstance()
        c.time = this
        c.add(calendarField, amount)
        return c.time
    }

    /**
     * Returns true when no stamp is saved or the saved stamp is at or before now. Only in that
     * case, and when isTimeToSet is set, it stores now plus five minutes as the new end.
     * Fixed-width yyyyMMddHHmmss digits order the same way as time, so the stamps compare as plain
     * numbers. For example, a saved end ending 120500 against now ending 120300 gives false, and
     * at 120500 it gives true.
     */
    fun compareTime(isTimeToSet:Boolean): Boolean{
        val formatWithSeconds = "yyyyMMddHHmmss"
        val currentDate = getCurrentDateTime()
        val nowDate = currentDate.toString(formatWithSeconds).toLong()
        val plusDate = currentDate.add(Calendar.MINUTE, 5).toString(formatWithSeconds).toLong()
        Log.d(TAG, "Now Date is : "+nowDate)
        Log.d(TAG, "Plus Date is : "+plusDate)


        val prefs = this.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The saved end of the wait as a stamp string, or null if none was ever saved.
        val savedRequestDate = prefs.getString(getString(R.string.saved_request_date), null)
        Log.d(TAG, "Saved Date is : "+ savedRequestDate)
        var result = false
        if (savedRequestDate != null){
            // toLong throws if the stored string is not all digits; only this method writes the
            // key.
            if(savedRequestDate.toLong() <= nowDate){
                //Timer expired
                if(isTimeToSet){
                    with (prefs.edit()) {
                        // commit writes synchronously, so the new end is stored before this method
                        // returns.
                        putString(getString(R.string.saved_request_date), plusDate.toString())
                        commit()}
                }
                result = true
            }
        } else {
            if(isTimeToSet){
                with (prefs.edit()) {
                    putString(getString(R.string.saved_request_date), plusDate.toString())
                    commit()}
            }
            result = true
        }
        return result
    }

    fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String
    {
        val formatter = SimpleDateFormat(format, locale)
        return formatter.format(this)
    }

    fun getCurrentDateTime(): Date {
        return Calendar.getInstance().time
    }

    /**
     * Re-hides the system bars on each touch before normal handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()


        val ib = findViewById<ImageView>(R.id.ivAvatarButton)
        val avatar_name = GameHelper.getAvatarNameOfPlayer(App.loggedUser)
        // With an empty name, the previous avatar background stays.
        if (!AppHelper.isEmpty(avatar_name)) {
            val ims = assets.open("avatars/" + avatar_name)
            val d = Drawable.createFromStream(ims, null)
            ims.close()
            ib.background = d
        }
        // Runs on every resume, so coming back from another screen shows the server's current
        // amount.
        reload_user_amount()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop music
        GameHelper.stopMusic()
        // Ends the process, so the destruction of this screen never leaves the app running.
        finishActivity()
        Log.e(this.TAG, "app destroyed")
    }


    override fun onBackPressed() {
        showExitDialog()
    }

    fun finishActivity() {
        // On API 21 and above the task is also removed from recents; older versions only finish
        // this task's activities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask()
        } else {
            finishAffinity()
        }
        // Kills the process after the finish calls, so no later lifecycle code runs.
        System.exit(0)
    }


    fun showExitDialog() {
        val exit_dialog = Dialog(this)
        exit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps do not close it; only the two buttons do.
        exit_dialog.setCancelable(false)

        exit_dialog.setContentView(R.layout.game_exit_dialog)


        // A null window background lets the layout's own drawable show without the default dialog
        // frame.
        exit_dialog.window.setBackgroundDrawable(null)
        val yesb = exit_dialog.findViewById<Button>(R.id.btn_yes)
        val nob = exit_dialog.findViewById<Button>(R.id.btn_no)

        yesb.setOnClickListener {
            exit_dialog.dismiss()
            finishActivity()
        }
        nob.setOnClickListener { exit_dialog.dismiss() }

        exit_dialog.show()
    }

    fun call_request_dialog(request_type: Int) {
        val ds = DataService()
        ViewDialog.showRequestDialog(request_type, this@MainActivity, object : OnFireEventListener {
            override fun onFire(view: View?, data: Any?): Boolean {
                // loading progress view
                val dialog = TransparentDialog()
                dialog.show(supportFragmentManager)
                // The cast throws unless ViewDialog hands over a JSONObject payload.
                val passed = data as JSONObject
                // Shows the cached amount at once and assumes reload_user_amount or an earlier
                // post has stored a JSONObject under this key.
                val gameAmount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                val tv = findViewById<TextView>(R.id.tvUserAmount)
                tv.text = AppHelper.formatMoney(gameAmount.getInt("amount"))


                ds.postGameRequest(passed, object : OnHttpTaskListener {
                    override fun OnTaskStarted(o: AsyncTaskInterface) {}

                    override fun OnTaskCompleted(r: JSONObject?, o: AsyncTaskInterface, isCancelled: Boolean) {
                        // A null response or a false isSUCCESS both close the loading dialog and
                        // show the error toast.
                        if (r != null && r.optBoolean(HttpPassKeys.isSUCCESS)) {
                            // In this response DATA is an object; the amount endpoint returns an
                            // array instead.
                            val data = r.getJSONObject(HttpPassKeys.DATA)
                            App.bag.setData(AppKeys.k_game_amount, data)
                            val tv = findViewById<TextView>(R.id.tvUserAmount)
                            tv.text = AppHelper.formatMoney(data.getInt("amount"))

                            // A non-daemon timer that cancels itself from its own task, so its
                            // thread ends after the single run.
                            val timer = Timer("SettingUp", false)

                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    dialog.dismiss()
                                    if(request_type == ViewDialog.REQUEST_TYPE_INPUT){
                                        // Only input requests start the five-minute window, and
                                        // only after the server reports success.
                                        compareTime(true)
                                    }
                                    // The task runs on the timer's thread; the message hands the
                                    // toast to mHandler's thread.
                                    mHandler.obtainMessage().sendToTarget()
                                    timer.cancel()
                                }
                            }, 3000)
                        } else {
                            dialog.dismiss()
                            App.showToast(R.string.sysmsg_error_occur)
                        }
                    }

                    override fun OnTaskProgress(integer: Int?) {}
                })
                // Returns as soon as the post is queued, before the HTTP result arrives.
                return true
            }
        }
                )
    }

    fun reload_user_amount() {
        val ds = DataService()
        ds.getUserAmount(object : OnHttpTaskListener {
            override fun OnTaskStarted(o: AsyncTaskInterface) {
                val tv = findViewById<TextView>(R.id.tvUserAmount)
                tv.setCompoundDrawablesWithIntrinsicBounds(mm_download, null, null, null)

            }

            override fun OnTaskCompleted(r: JSONObject?, o: AsyncTaskInterface, isCancelled: Boolean) {
                val tv = findViewById<TextView>(R.id.tvUserAmount)
                // The money icon comes back whether the request succeeded or not.
                tv.setCompoundDrawablesWithIntrinsicBounds(mm_money, null, null, null)
                if (r != null && r.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val user_money = r.getJSONArray(HttpPassKeys.DATA)
                    // Only the first element of the DATA array is kept, replacing any earlier
                    // cached amount.
                    App.bag.setData(AppKeys.k_game_amount, user_money.getJSONObject(0))
                    val gameAmount = App.bag.getData(AppKeys.k_game_amount) as JSONObject
                    tv.text = AppHelper.formatMoney(gameAmount.getInt("amount"))
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }

            override fun OnTaskProgress(integer: Int?) {}
        })
    }
}
