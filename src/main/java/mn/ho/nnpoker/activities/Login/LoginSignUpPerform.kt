/*
 * Runs the sign-up page of the login activity. doStart binds the form fields, keyboard actions and
 * buttons, and prefills the username and password from App.storage. attemptSignup checks the form
 * locally, shows the activity's progress bar and sends the request through AuthService. On success
 * it adds the credentials and a GO_LOGIN command to the response and switches to the sign-in page;
 * otherwise signup_error puts the server's error on a field. The activity, pager and progress bar
 * all come from the hosting LoginActivity, and every handler dereferences the bound fields, so
 * doStart must run before any other call.
 */
package mn.ho.nnpoker.activities.Login

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.ActivityRequestCodes
import mn.ho.nnpoker.services.AuthService
import mn.ho.system.core.ArgumentPassKeys
import mn.ho.system.core.PerformInterface
import mn.ho.system.libraries.SimpleValidators
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class LoginSignUpPerform : PerformInterface {
    private var _activity:LoginActivity? = null
    private var _context: Context? = null
    private var _view : View? = null
    private var _savedState: Bundle? = null

    private var mAuthService : AuthService? = null
    private var _page : ViewPager? = null
    private var _progress : ProgressBar? = null

    private var et_username: EditText? = null
    private var et_password: EditText? = null
    private var et_password_confirm: EditText? = null

    private var btn_signup: Button? = null
    private var link_signin: TextView? = null

    override fun doStart(context: Context?, view: View?, args: Bundle?) {
        _context = context
        _view = view
        _savedState = args
        // The cast throws if the context is null or is not a LoginActivity.
        _activity = _context as LoginActivity

        et_username = view?.findViewById(R.id.et_username)
        et_password = view?.findViewById(R.id.et_password)
        et_password_confirm = view?.findViewById(R.id.et_password_confirm)
        btn_signup = view?.findViewById(R.id.btn_signup)
        link_signin = view?.findViewById(R.id.link_signin)

        // Returning true consumes every touch on the root view after the system navigation is
        // hidden.
        view?.setOnTouchListener { v, ev -> _activity!!.callSysNavHider(); return@setOnTouchListener true }

        // Next on the username moves focus to the password; any other action returns false and is
        // left to the default handling.
        et_username?.setOnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_NEXT) {
                et_password!!.requestFocus()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // IME_NULL also counts here, so the enter key submits the form as Done does.
        et_password?.setOnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptSignup()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        btn_signup!!.setOnClickListener {
            attemptSignup()
        }

        link_signin!!.setOnClickListener {
            gotoSignInPage()
        }

        // Prefills the form with the stored login credentials.
        et_username!!.setText(App.storage.loadLoginUsername())
        et_password!!.setText(App.storage.loadLoginPassword())
    }


    /**
     * params is passed on to setCurrentPage. After a successful signup it is the response
     * JSONObject carrying username, password and the command.
     */
    private fun gotoSignInPage(params:Any? = null) {
        _activity!!.setCurrentPage(LoginPerformKeys.SIGN_IN, params)
    }


    /**
     * Only GO_LOGIN is handled, and then any must be a JSONObject or the cast throws. Missing keys
     * fill the fields with empty strings through optString. The result is always null.
     */
    override fun doSomething(requestCode: Int, any: Any?): Any? {
        when (requestCode)
        {
            ActivityRequestCodes.GO_LOGIN ->
            {
                val jret = any as JSONObject
                et_username!!.setText(jret.optString("username"))
                et_password!!.setText(jret.optString("password"))
            }
        }
        return null
    }

    override fun doStop(any:Any?) {

    }


    // Removes all whitespace from the input.
    fun removeSpace(args : String) : String{
        println("Original sentence: $args")
        // \s matches a single whitespace character, and replace removes every match.
        val regex = Regex("\\s")
        val result = args.replace(regex, "")
        println("After replacement: $result")
        return  result
    }


    private fun attemptSignup() {

        // Created on the first attempt and reused by later ones.
        if (mAuthService == null) {
            mAuthService = AuthService()
        }

        // The toggler, pager and progress bar are read again from the activity on each attempt.
        var visibilityToggler = _activity?.visibleToggler
        _page = _activity?.viewPager

        _progress = _activity?.progressBar

        // Reset errors.
        et_username!!.error = null
        et_password!!.error = null

        // Store values at the time of the signup attempt.
        val usernameStr = et_username!!.text.toString()
        val passwordStr = et_password!!.text.toString()
        val passwordReplyStr = et_password_confirm!!.text.toString()

        var cancel = false
        var focusView: View? = null

        // Validate username, password and its confirmation.
        if (TextUtils.isEmpty(usernameStr)) {
            et_username!!.error = _activity!!.getString(R.string.msg_enter_required_username)
            focusView = et_username
            cancel = true
        } else if (usernameStr.length != removeSpace(usernameStr).length){
            et_username!!.error = _activity!!.getString(R.string.msg_enter_username_have_space)
            focusView = et_username
            cancel = true
        } else if (usernameStr.length <= 4){
            et_username!!.error = _activity!!.getString(R.string.msg_enter_username_length_too_short)
            focusView = et_username
            cancel = true
        } else if (!SimpleValidators.isPasswordValid(passwordStr)) {
            et_password!!.error = _activity!!.getString(R.string.msg_invalid_password)
            focusView = et_password
            cancel = true
        } else if (passwordReplyStr != passwordStr) {
            et_password_confirm!!.error = _activity!!.getString(R.string.msg_enter_correct_confirm_password)
            focusView = et_password_confirm
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt signup and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off the signup request.
            visibilityToggler!!.showProgressBar(true, _page!!, _progress!!)

            // The listener captures usernameStr and passwordStr so the success path can send them
            // on to the sign-in page.
            mAuthService?.Signup(usernameStr, passwordStr, object : OnHttpTaskListener {

                override fun OnTaskStarted(task: AsyncTaskInterface) {
                }

                override fun OnTaskProgress(values: Int?) {
                }

                override fun OnTaskCompleted(result: JSONObject?, task: AsyncTaskInterface, cancelled: Boolean) {


                    // The spinner is hidden for every completion, cancelled or not, before the
                    // result is checked.
                    visibilityToggler!!.showProgressBar(false, _page!!, _progress!!)

                    if (result != null) {
                        if (result.optBoolean(HttpPassKeys.isSUCCESS)) {
                            App.showToast(R.string.msg_user_registered)
                            // These are the same keys that doSomething reads, so the sign-in side
                            // can fill its fields from this object.
                            result.put ("username", usernameStr)
                            result.put ("password", passwordStr)
                            result.put (ArgumentPassKeys.ARG_COMMAND, ActivityRequestCodes.GO_LOGIN)
                            gotoSignInPage (result)
                            return
                        }
                    }
                    // Reached when result is null or lacks a true success flag, which includes
                    // cancelled tasks.
                    signup_error(result)
                }
            })

        }
    }

    /**
     * Known server codes map to localized messages on the matching field. A missing "error" key
     * falls back to msg_enter_correct_info, and any other code is shown raw on the username. Focus
     * goes to the username even when the error is on the password.
     */
    fun signup_error(r: JSONObject?) {

        if (r != null) {
            val msg: String? = r.optString("error", _activity!!.getString(R.string.msg_enter_correct_info))

            if (msg == "username_already_exists") {
                et_username!!.error = _activity!!.getString(R.string.msg_enter_un_registered_username)
            }
            else if (msg == "invalid_password") {
                et_password!!.error = _activity!!.getString(R.string.msg_invalid_password)
            }
            else if (msg == "invalid_user") {
                et_username!!.error = _activity!!.getString(R.string.msg_invalid_user)
            }
            else {
                et_username!!.error = msg
            }
        } else {
            et_username!!.error = _activity!!.getString(R.string.msg_enter_correct_info)
        }

        et_username!!.requestFocus()
    }

}
