/*
 * Shows a full-screen settings screen that toggles the music and sound options and sends a new
 * email and password to the server. On creation it wires the back, save and switch listeners, sets
 * each switch from the stored options and fills the email field from the logged-in user. The
 * switch listeners write to storage straight away. save_settings posts the fields through
 * DataService, and its listener either updates the local user and the stored password or passes
 * the response to settings_error, which shows a message on the email field.
 */
package mn.ho.nnpoker.activities.Main

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider
import mn.ho.nnpoker.services.DataService
import mn.ho.system.helpers.AppHelper
import mn.ho.system.libraries.SimpleValidators
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    /**
     * Created only at the end of onCreate, so the safe call in onTouchEvent does nothing before
     * then.
     */
    private var sysNavHider: SystemUiVisibilityHider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
                // Set the full screen (hide top stat bar)
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_settings)
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            onBackPressed()
        }

        val layout = findViewById<FrameLayout>(R.id.activity_layout)
        // use closes the asset stream once the drawable has been decoded from it.
        layout.background = assets.open("images/common/floor_wooden.jpg").use { Drawable.createFromStream(it, null) }

        findViewById<Button>(R.id.btn_save).setOnClickListener { save_settings() }

        // A checked switch means muted, so it stores VOLUME_OFF, and an unchecked one stores
        // VOLUME_ON, both as strings. Only the music switch then calls GameHelper.volumeMusic; the
        // sound switch just stores its value.
        findViewById<Switch>(R.id.chk_toggle_music).setOnCheckedChangeListener { view, isMuted ->
            App.storage.saveOptions(GameHelper.MUSIC_VOLUME, (if (isMuted) GameHelper.VOLUME_OFF else GameHelper.VOLUME_ON).toString())
            GameHelper.volumeMusic()
        }

        findViewById<Switch>(R.id.chk_toggle_sound).setOnCheckedChangeListener { view, isMuted ->
            App.storage.saveOptions(GameHelper.SOUND_VOLUME, (if (isMuted) GameHelper.VOLUME_OFF else GameHelper.VOLUME_ON).toString())
        }

        val musicState = App.storage.loadOptions(GameHelper.MUSIC_VOLUME)
        val chkMusic = findViewById<Switch>(R.id.chk_toggle_music)
        // The switch is checked only when a value is stored and it parses to something other than
        // VOLUME_ON, so an empty option leaves it unchecked. The listener is already attached, so
        // turning the switch on here fires it and saves VOLUME_OFF again. toFloat throws on a
        // stored value that is not numeric.
        chkMusic.isChecked = musicState.isNotEmpty() && musicState.toFloat() != GameHelper.VOLUME_ON

        val soundState = App.storage.loadOptions(GameHelper.SOUND_VOLUME)
        val chkSound = findViewById<Switch>(R.id.chk_toggle_sound)
        chkSound.isChecked = soundState.isNotEmpty() && soundState.toFloat() != GameHelper.VOLUME_ON

        findViewById<EditText>(R.id.et_new_email).setText(AppHelper.toStr(App.loggedUser.optString("email")))

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch that reaches the activity hides the system UI again.
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    fun save_settings() {
        // Store values at the time of the save attempt.
        val newEmail = findViewById<EditText>(R.id.et_new_email).text.toString()
        val newPassword = findViewById<EditText>(R.id.et_new_password).text.toString()

        val listener = object : OnHttpTaskListener {
            override fun OnTaskProgress(progress: Int?) {
            }

            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {
            }

            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // The response counts as a success only when it is non-null and its isSUCCESS flag
                // is true; every other case goes to settings_error.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    // getJSONObject and getInt throw if DATA or affectedRows is missing. Local
                    // values change only when at least one row was affected, but the success toast
                    // still shows when zero rows were affected.
                    var affectedRow = result.getJSONObject(HttpPassKeys.DATA).getInt("affectedRows")
                    if (affectedRow > 0) {
                        // Only a value that passes the email check replaces the user's email, so a
                        // blank field leaves it unchanged.
                        if (AppHelper.isEmail(newEmail)) {
                            App.loggedUser.put("email", newEmail)

                            // Reset error states
                            findViewById<EditText>(R.id.et_new_email).error = null
                        }

                        if (SimpleValidators.isPasswordValid(newPassword)) {
                            // Stores the new password for the login form only when it passes
                            // validation.
                            App.storage.saveLoginPasswordForm(newPassword)

                            // Reset error states
                            findViewById<EditText>(R.id.et_new_password).error = null
                        }
                    }

                    App.showToast(R.string.sysmsg_save_success)
                } else {
                    settings_error(result)
                }
            }
        }

        val dataService = DataService()
        // Both fields are sent as typed, even when empty; the listener's checks decide what is
        // kept locally.
        dataService.postMySettings(newEmail, newPassword, listener)
    }

    fun settings_error(r: JSONObject?) {
        if (r != null) {
            // getString throws if the response has no "error" key.
            val errorMsg = r.getString("error")
            // Known error codes map to string resources; any other code is shown as its raw text.
            val messageId: Int? = when (errorMsg) {
                "invalid_email" -> R.string.msg_invalid_email
                "user_not_exists" -> R.string.msg_user_un_registered

                "invalid_user" -> R.string.msg_invalid_user
                "email_already_exists" -> R.string.msg_enter_un_registered_email

                else -> null
            }

            findViewById<EditText>(R.id.et_new_email).error =  if (messageId != null) getString(messageId) else errorMsg

        } else {
            // A null response, with nothing to read, gets a generic message.
            findViewById<EditText>(R.id.et_new_email).error = getString(R.string.msg_enter_correct_info)
        }

        // Focus moves to the email field in both branches so its error is shown.
        findViewById<EditText>(R.id.et_new_email).requestFocus()
    }
}
