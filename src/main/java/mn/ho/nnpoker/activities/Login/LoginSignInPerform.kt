/*
 * Runs the sign-in page of the login screen. doStart binds the form widgets, wires the keyboard,
 * button and popup handlers, and fills in credentials kept in App.storage. Every route to sign-in
 * ends in attemptLogin, which validates the form, shows the progress bar, saves the form and
 * starts a SocketClass with a random number. It then sends that same number with the credentials
 * through AuthService. A successful reply stores the user through App.logged_in, and
 * after_login_success saves the user id and requests prepared data, which fetchPreparedData
 * reshapes into App.bag before opening MainActivity; a failed reply goes to login_error, which
 * marks the matching field.
 */
package mn.ho.nnpoker.activities.Login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.ActivityRequestCodes
import mn.ho.nnpoker.activities.Main.MainActivity
import mn.ho.nnpoker.libraries.SocketClass
import mn.ho.nnpoker.services.AuthService
import mn.ho.nnpoker.services.DataService
import mn.ho.system.core.PerformInterface
import mn.ho.system.libraries.SimpleValidators
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class LoginSignInPerform : PerformInterface {

    private var TAG = "TEST"

    private var _context: Context? = null
    private var _activity: LoginActivity? = null
    private var _view: View? = null
    private var _savedState: Bundle? = null
    /**
     * _page and _progress are assigned only in attemptLogin and are read later by its callbacks
     * and by after_login_success, so they stay null until the first login attempt.
     */
    private var _page: ViewPager? = null
    private var _progress: ProgressBar? = null


    private var btn_login: Button? = null
    private var btn_clear: ImageButton? = null
    private var link_forgetpassword: TextView? = null
    private var link_signup: TextView? = null
    private var et_username: AutoCompleteTextView? = null
    private var et_password: EditText? = null

    /**
     * Created on the first login attempt and reused for every later one.
     */
    private var mAuthService: AuthService? = null

    override fun doStart(context: Context?, view: View?, savedState: Bundle?) {
        _context = context
        _view = view
        _savedState = savedState
        // The cast throws ClassCastException for any other kind of context, so doStart must be
        // called with a LoginActivity.
        _activity = context as LoginActivity

        et_username = _view?.findViewById(R.id.et_username)
        et_password = _view?.findViewById(R.id.et_password)
        btn_login = _view?.findViewById(R.id.btn_login)
        btn_clear = _view?.findViewById(R.id.btn_clear)
        link_forgetpassword = _view?.findViewById(R.id.link_forgetpassword)
        link_signup = _view?.findViewById(R.id.link_signup)

        // Returning true consumes every touch on the page background after the activity hides the
        // system navigation again.
        view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                _activity!!.callSysNavHider()
                return true
            }
        })

        et_username?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The Next key on the username field only moves focus to the password field; any
                // other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    et_password!!.requestFocus()
                    return true
                }
                return false
            }
        })

        et_password?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // IME_NULL is what a hardware Enter key reports, so both it and the soft Done key
                // submit the form.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        // The popup is anchored to btn_clear and shown from that button's click handler. One item
        // clears the whole form and the other clears only the password, and every item click is
        // reported as handled.
        val popup = PopupMenu(context, btn_clear)
        popup.menuInflater.inflate(R.menu.login_popup_menu, popup.menu)
        popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when(item.itemId) {
                    R.id.clear_login -> {
                        clearLogin()
                    }
                    R.id.clear_login_password -> {
                        clearLoginPassword()
                    }
                }
                return true
            }
        })

        btn_login!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                attemptLogin()
            }
        })

        btn_clear!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                popup.show()
            }
        })

        link_forgetpassword!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoResetPage()
            }
        })

        link_signup!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                gotoSignUpPage()
            }
        })

        // These values come from whatever attemptLogin or the clear actions last saved.
        et_username!!.setText(App.storage.loadLoginUsername())
        et_password!!.setText(App.storage.loadLoginPassword())

    }

    override fun doSomething(requestCode: Int, any: Any?): Any? {

        // Only GO_LOGIN is handled, and its payload must be a JSONObject. Missing keys become
        // empty strings through optString and then fail validation in attemptLogin. The method
        // always returns null.
        if (requestCode == ActivityRequestCodes.GO_LOGIN) {
            val data = any as JSONObject
            val username = data.optString("username")
            val password = data.optString("password")

            et_username!!.setText(username)
            et_password!!.setText(password)
            attemptLogin()
        }
        return null
    }

    override fun doStop(any: Any?) {

    }


    private fun gotoSignUpPage() {
        _activity!!.setCurrentPage(LoginPerformKeys.SIGN_UP)
    }

    private fun gotoResetPage() {
        _activity!!.setCurrentPage(LoginPerformKeys.RESET_PASSWORD)
    }

    /**
     * Clears both fields and the stored form, so the next doStart shows an empty form.
     */
    private fun clearLogin() {
        et_username!!.setText(R.string._empty)
        et_password!!.setText(R.string._empty)

        App.storage.saveLoginForm("", "")
        et_username!!.requestFocus()
    }

    /**
     * The username stays, both on screen and in storage.
     */
    private fun clearLoginPassword() {
        et_password!!.setText(R.string._empty)

        App.storage.saveLoginPasswordForm("")
        et_password!!.requestFocus()
    }

    private fun attemptLogin() {

        if (mAuthService == null) mAuthService = AuthService()
        // perform holds this page because inside the listener object below, this would refer to
        // the listener.
        val perform = this

        val visibilityToggler = _activity?.visibleToggler
        _page = _activity?.viewPager
        _progress = _activity?.progressBar

        // Old errors are cleared first so that a field corrected since the last attempt loses its
        // mark.
        et_username!!.setError(null)
        et_password!!.setError(null)

        val username = et_username!!.text.toString()
        val password = et_password!!.text.toString()

        var cancel = false
        var focusView : View? = null

        // The checks stop at the first failure: when the username is empty the password is not
        // checked, so at most one field shows an error and takes focus.
        if (TextUtils.isEmpty(username)) {
            et_username!!.setError(_activity!!.getString(R.string.msg_invalid_username))
            focusView = et_username
            cancel = true
        } else if (!SimpleValidators.isPasswordValid(password)) {
            et_password!!.setError(_activity!!.getString(R.string.msg_invalid_password))
            focusView = et_password
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            // After a successful login the bar stays up until the prepared-data request in
            // after_login_success finishes; only a failed login hides it in this method.
            visibilityToggler!!.showProgressBar(true, _page!!, _progress!!)

            // The form is saved before the request is sent, so credentials the server rejects are
            // still filled in next time.
            App.storage.saveLoginForm(username, password)

            // until excludes the upper bound, so realNum is a Long from 1000000000 to 9999999998
            // and always has ten digits. It is drawn from SecureRandom through asKotlinRandom, and
            // the same value goes to the socket and to Login.
            val realNum = (1000000000 until 9999999999).random(SecureRandom().asKotlinRandom())
            try {
                val socket = SocketClass()
                socket.setName(username)
                socket.setRandom(realNum)
                socket.Run()
            } catch (exc : Exception){
                exc.printStackTrace()
            }

            val onSuccessProcess = object : OnHttpTaskListener {
                override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                    // A null result, or one whose success flag is false or absent, counts as a
                    // failure.
                    if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                        val data = result.getJSONObject(HttpPassKeys.DATA)

                        App.logged_in(data)
                        perform.after_login_success()
                    } else {
                        visibilityToggler!!.showProgressBar(false, _page!!, _progress!!)
                        perform.login_error(result)
                    }
                }

                override fun OnTaskProgress(progress: Int?) {
                }

                override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
                }
            }
            mAuthService?.Login(username, password, realNum, 39, onSuccessProcess)
        }
    }

    /**
     * Reads the id from App.loggedUser, which App.logged_in has just set. If _activity is null
     * nothing else happens and the progress bar stays visible.
     */
    fun after_login_success() {
        val dataService = DataService()

        val userId = App.loggedUser.getInt("id")
        if (_activity != null) {
            val pref = _activity!!.getSharedPreferences(_context!!.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            if (pref != null) {
                val editor = pref.edit()
                editor.putInt(_context!!.getString(R.string.saved_user_id), userId)
                // commit writes synchronously, so the id is stored before the data request starts.
                editor.commit()
                val savedUserId = pref.getInt(_context!!.getString(R.string.saved_user_id), 0)
                val onSuccess = object : OnHttpTaskListener {
                    override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

                    }

                    override fun OnTaskProgress(progress: Int?) {

                    }

                    override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                        val visibilityToggler = _activity?.visibleToggler
                        // The bar is hidden for every outcome, before the result is examined.
                        visibilityToggler!!.showProgressBar(false, _page!!, _progress!!)
                        if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                            // DATA must be an array of at least two arrays: index 0 is passed as
                            // sdata and index 1 as udata. Any other shape throws JSONException
                            // inside this callback.
                            val jdata = result.getJSONArray(HttpPassKeys.DATA)
                            val sdata = jdata.getJSONArray(0)
                            val udata = jdata.getJSONArray(1)

                            fetchPreparedData(sdata, udata)
                        } else {
                            App.showToast(R.string.sysmsg_error_occur)
                        }
                    }

                }
                dataService.getPreparedData(userId, onSuccess)
            }
        }
    }

    /**
     * sdata must hold at least seven arrays in fixed positions, and each is first stored raw under
     * its key. The option and action tables are then replaced by lookup objects built from them,
     * and the first object of udata is stored as the game amount.
     */
    fun fetchPreparedData(sdata: JSONArray, udata: JSONArray) {
        App.bag.setData(AppKeys.k_game_amount, udata.getJSONObject(0))

        App.bag.setData(AppKeys.k_game_action, sdata.getJSONArray(0))
        App.bag.setData(AppKeys.k_game_bank, sdata.getJSONArray(1))
        App.bag.setData(AppKeys.k_game_iotype, sdata.getJSONArray(2))
        App.bag.setData(AppKeys.k_game_option, sdata.getJSONArray(3))
        App.bag.setData(AppKeys.k_game_roomtype, sdata.getJSONArray(4))

        App.bag.setData(AppKeys.k_game_room, sdata.getJSONArray(5))
        App.bag.setData(AppKeys.k_game_state, sdata.getJSONArray(6))

        val dataOptionSet = (App.bag.getData(AppKeys.k_game_option)) as JSONArray
        val dataOption = JSONObject()
        // Turns the rows into one name-to-value object; for example [{name:"a",value:"1"}] becomes
        // {"a":"1"}. A missing value becomes an empty string, and when a name repeats the last row
        // wins.
        for (i in 0 until dataOptionSet.length()) {
            val optionObj = dataOptionSet.getJSONObject(i)
            dataOption.put(optionObj.getString("name"), optionObj.optString("value"))
        }
        App.bag.setData(AppKeys.k_game_option, dataOption)

        val dataSet = (App.bag.getData(AppKeys.k_game_action)) as JSONArray
        val data_byid = JSONObject()
        val data_byname = JSONObject()
        // Builds two inverse maps. For example, {id:3,name:"check"} gives byname check→3 and byid
        // "3"→check; the id is turned into a string because JSONObject keys are strings.
        for (i in 0 until dataSet.length()) {
            val actionObj = dataSet.getJSONObject(i)
            data_byname.put(actionObj.getString("name"), actionObj.getInt("id"))
            data_byid.put(actionObj.getInt("id").toString(), actionObj.getString("name"))
        }
        App.bag.setData(AppKeys.k_game_action, data_byname)
        App.bag.setData(AppKeys.k_game_action_byid, data_byid)

        val version = dataOption.optString("game_client_android_version")

        // The app continues only when the server's game_client_android_version option is exactly
        // "1.0beta39". A missing option gives an empty string and leads to the update message.
        if (("1.0beta" + 39) == version) {
            val mainIntent = Intent(_context, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            _activity!!.startActivity(mainIntent)
            // finish closes the login activity after MainActivity has been started.
            _activity!!.finish()
        } else {
            // Builds the update prompt from two string resources and ends it with the version the
            // server reports.
            val v = "${_context?.getString(R.string.sysmsg_please_update_software)} ${_context?.getString(R.string.sysmsg_please_update_software_version)} " +
                    "\u009D" +
                    " -> $version."
            App.showToast(v, true)
        }

    }

    fun login_error(r: JSONObject?) {
        if (r != null) {
            // A response with no "error" key asks for correct info. Unrecognised codes are shown
            // as raw text.
            val error = r.optString("error", _activity!!.getString(R.string.msg_enter_correct_info))
            when (error) {
                "invalid_user" -> {
                    et_username!!.setError(_activity!!.getString(R.string.msg_invalid_user))
                }
                "user_not_exists" -> {
                    et_username!!.setError(_activity!!.getString(R.string.msg_invalid_username))
                }
                "incorrect_password" -> {
                    et_password!!.setError(_activity!!.getString(R.string.msg_invalid_password))
                }
                else -> {
                    et_username!!.setError(error)
                }
            }
        } else {
            // A null result gets the generic message on the username field.
            et_username!!.setError(_activity!!.getString(R.string.msg_enter_correct_info))
        }

        // Focus always returns to the username field, even when the error is on the password.
        et_username!!.requestFocus()
    }
}
