/*
 * Runs the password-reset screen inside LoginActivity. doStart stores the context and view, finds
 * the email field, the reset button and the sign-in link, and connects the keyboard action, the
 * button and the link. attemptReset checks the email on the device first, then shows the
 * activity's progress bar over its pager and sends the request through AuthService with a
 * listener. When the listener is called back, it hides the progress bar and either shows a success
 * toast or lets reset_error turn the server's error code into a message on the email field.
 * doStart must run first, because every other method depends on the fields it sets.
 */
package mn.ho.nnpoker.activities.Login

import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.services.AuthService
import mn.ho.system.core.PerformInterface
import mn.ho.system.libraries.SimpleValidators
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class LoginResetPerform : PerformInterface {

        private var _activity       : LoginActivity? = null
        private var _context        : Context? = null
        private var _savedState     : Bundle? = null
        private var _view           : View? = null
        private var _page           : ViewPager? = null
        private var _progress       : ProgressBar? = null
        private var mAuthService    : AuthService?  = null
        private var et_email        : AutoCompleteTextView? = null
        private var btn_reset       : Button?   = null
        private var link_signin     : TextView? = null

        override fun doStart(context: Context?, view: View?, args: Bundle?) {
                _context        = context
                _view           = view
                _savedState     = args
                // The cast throws if the context is null or is not a LoginActivity, so this screen
                // can only start from that activity.
                _activity       = context as LoginActivity

                et_email        = _view?.findViewById<AutoCompleteTextView>(R.id.et_email)
                btn_reset       = _view?.findViewById<Button>(R.id.btn_reset)
                link_signin     = _view?.findViewById<TextView>(R.id.link_signin)

                // Any touch on the root view hides the system navigation again, and returning true
                // consumes the touch.
                _view?.setOnTouchListener { _, _ ->
                        _activity!!.callSysNavHider()
                        true
                }

                // IME_NULL catches the Enter key of a hardware keyboard as well as the soft
                // keyboard's Done action. Returning false lets any other action go to its default
                // handling.
                et_email?.setOnEditorActionListener { textView, id, keyEvent ->
                        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                                attemptReset()
                                return@setOnEditorActionListener true
                        }
                        false
                }

                // The `!!` means the layout must hold these views, or doStart fails here.
                btn_reset!!.setOnClickListener { attemptReset() }
                link_signin!!.setOnClickListener { gotoSignInPage() }
        }

        //////////////////////////////////////////////////
        private fun gotoSignInPage() {
                _activity!!.setCurrentPage(LoginPerformKeys.SIGN_IN)
        }

        //////////////////////////////////////////////////
        private fun attemptReset() {
                // The service is created on the first attempt and then reused by every later one.
                if (mAuthService == null) mAuthService  = AuthService()
                val visibilityToggler = _activity?.visibleToggler
                // The pager and progress bar are fetched again on each attempt and kept in fields,
                // because the completion listener reads them later.
                _page       = _activity?.viewPager
                _progress   = _activity?.progressBar

                // Reset errors.
                et_email!!.setError(null)

                // Store values at the time of the reset attempt.
                val email                       = et_email!!.text.toString()
                var cancel                      = false
                var focusView: View?            = null


                // The checks run in order and give at most one error: an empty field gets the
                // required-email message, and text such as "abc" gets the invalid-email message.
                if (TextUtils.isEmpty(email)) {
                        et_email!!.error = _activity!!.getString(R.string.msg_enter_required_email)
                        focusView = et_email
                        cancel = true
                }
                else {
                        if (!SimpleValidators.isEmailValid(email)) {
                                et_email!!.error = _activity!!.getString(R.string.msg_invalid_email)
                                focusView = et_email
                                cancel = true
                        }
                }

                if (cancel) {
                        // There was an error; don't attempt the reset and focus the first
                        // form field with an error.
                        focusView?.requestFocus()
                }
                else {

                        // Show a progress spinner, and kick off a background task to
                        // request the password reset.
                        visibilityToggler!!.showProgressBar(true, _page!!, _progress!!)

                        val handler = object : OnHttpTaskListener {
                                override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {}

                                override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                                        // The progress bar is hidden for every outcome, including
                                        // a cancelled task, and isCancelled is not checked
                                        // anywhere else.
                                        visibilityToggler!!.showProgressBar(false, _page!!, _progress!!)

                                        // Success needs a non-null result whose isSUCCESS flag is
                                        // true. If the flag is missing, optBoolean returns false
                                        // and the error path runs.
                                        if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                                                App.showToast(R.string.msg_user_password_resent)
                                        } else {
                                                reset_error(result)
                                        }
                                }

                                override fun OnTaskProgress(progress: Int?) {}
                        }

                        mAuthService?.ResetPassword(email, handler)
                 }
         }

        //////////////////////////////////////////////////
        fun reset_error(r : JSONObject?){
                // A null result gets a general ask-for-correct-info message in place of a server
                // error.
                if(r != null){
                        // A non-null failed result has to carry an "error" key, because getString
                        // throws JSONException when the key is absent.
                        val err: String? = r.getString("error")
                        // The two known codes are mapped to localized strings. Any other code is
                        // shown on the field as the raw server text.
                        when (err) {
                                "invalid_email" -> {
                                        et_email!!.error = _activity!!.getString(R.string.msg_invalid_email)
                                }
                                "user_not_exists" -> {
                                        et_email!!.error =
                                                _activity!!.getString(R.string.msg_user_un_registered)
                                }
                                else -> et_email!!.error = err
                        }
                }
                else {
                        et_email!!.error = _activity!!.getString(R.string.msg_enter_correct_info)
                }
                // Focus always moves to the email field, so that the error set above is shown to
                // the user.
                et_email!!.requestFocus()
        }

        //////////////////////////////////////////////////
        override fun doSomething(requestCode: Int, any: Any?): Any? {
                return null
        }

        //////////////////////////////////////////////////
        override fun doStop(any: Any?) {}

}
