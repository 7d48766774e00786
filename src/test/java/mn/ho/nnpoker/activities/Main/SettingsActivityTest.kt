/*
 * Covers SettingsActivity opened from MainActivity. The music and sound switches change the
 * playing music's volume and are stored through App.storage. Saving a new email and password must
 * update App.loggedUser, the stored login password and the server account. Error replies are fed
 * to settings_error directly, and all of them land on the email field. Each openSettings call
 * builds a new activity from the intent the settings button queued, so a reopened screen shows the
 * stored state.
 */
package mn.ho.nnpoker.activities.Main

import android.view.View
import android.widget.EditText
import android.widget.Switch
import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.services.AuthService
import mn.ho.nnpoker.signUpNewUser
import mn.ho.nnpoker.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Set by each test after its own sign-up. openSettings reads it.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        StubServer.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Clicks the settings button and builds SettingsActivity from the intent this queued.
     */
    private fun openSettings(): SettingsActivity {
        main.findViewById<View>(R.id.ivSettingsButton).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun settingsStoreTheSwitchesAndSaveEmailAndPassword() {
        val name = signUpNewUser()
        main = loginToMain(name).setup().get()
        val music = shadowOf(GameHelper.looperSoundList.last())
        waitUntil { music.state == ShadowMediaPlayer.State.STARTED }
        var settings = openSettings()
        // The first click on each switch turns its sound off. The music's left volume drops to 0.
        settings.findViewById<Switch>(R.id.chk_toggle_music).performClick()
        settings.findViewById<Switch>(R.id.chk_toggle_sound).performClick()
        assertEquals(0f, music.leftVolume)
        settings = openSettings()
        // The new activity reads the stored options, and a checked switch stands for the off
        // state.
        assertTrue(settings.findViewById<Switch>(R.id.chk_toggle_music).isChecked)
        assertTrue(settings.findViewById<Switch>(R.id.chk_toggle_sound).isChecked)
        // Unchecking music brings the volume back to 0.5 and stores VOLUME_ON. Sound stays stored
        // as VOLUME_OFF.
        settings.findViewById<Switch>(R.id.chk_toggle_music).performClick()
        assertEquals(0.5f, music.leftVolume)
        assertEquals(GameHelper.VOLUME_ON.toString(), App.storage.loadOptions(GameHelper.MUSIC_VOLUME))
        assertEquals(GameHelper.VOLUME_OFF.toString(), App.storage.loadOptions(GameHelper.SOUND_VOLUME))

        // The email field starts with the address the user signed up with.
        assertEquals("$name@localhost", settings.findViewById<EditText>(R.id.et_new_email).text.toString())
        settings.findViewById<EditText>(R.id.et_new_email).setText("$name@mail.test")
        settings.findViewById<EditText>(R.id.et_new_password).setText("secret2")
        settings.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { ShadowToast.showedToast(settings.getString(R.string.sysmsg_save_success)) }
        assertEquals("$name@mail.test", App.loggedUser.getString("email"))
        assertEquals("secret2", App.storage.loadLoginPassword())
        // Both server checks use fresh calls. Info must return the new email, and a login with the
        // new password must succeed.
        val info = ReplyKeeper().also { AuthService().Info(App.loggedUser.getInt("id"), it) }.await()!!
        assertEquals("$name@mail.test", info.getJSONObject("data").getString("email"))
        assertTrue(ReplyKeeper().also { AuthService().Login(name, "secret2", 1, 39, it) }.await()!!.getBoolean("success"))
    }

    @Test
    fun settingsErrorsShowTheirMessageOnTheEmail() {
        // other is registered only so that its address is already taken. Saving that address must
        // put msg_enter_un_registered_email on the email field.
        val other = signUpNewUser()
        main = loginToMain(signUpNewUser()).setup().get()
        val settings = openSettings()
        val email = settings.findViewById<EditText>(R.id.et_new_email)
        email.setText("$other@localhost")
        settings.findViewById<View>(R.id.btn_save).performClick()
        waitUntil { email.error != null }
        assertEquals(settings.getString(R.string.msg_enter_un_registered_email), email.error.toString())

        // The known codes come with success false and map to their messages. invalid_password is
        // sent without that field and is shown as the raw code. A null reply falls back to
        // msg_enter_correct_info.
        for ((code, message) in listOf("invalid_email" to R.string.msg_invalid_email, "user_not_exists" to R.string.msg_user_un_registered,
                "invalid_user" to R.string.msg_invalid_user)) {
            settings.settings_error(JSONObject().put("success", false).put("error", code))
            assertEquals(settings.getString(message), email.error.toString())
        }
        settings.settings_error(JSONObject().put("error", "invalid_password"))
        assertEquals("invalid_password", email.error.toString())
        settings.settings_error(null)
        assertEquals(settings.getString(R.string.msg_enter_correct_info), email.error.toString())
    }
}
