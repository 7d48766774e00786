/*
 * Logs a new user in through the stub server, then removes the app's task from the
 * clear-from-recent service. Removing the task marks the device as swiped in the preference file,
 * stops the service and logs the session out, so a later amount call is refused.
 */
package mn.ho.nnpoker.services

import android.content.Context
import mn.ho.nnpoker.R
import mn.ho.nnpoker.ReplyKeeper
import mn.ho.nnpoker.StubServer
import mn.ho.nnpoker.loginToMain
import mn.ho.nnpoker.signUpNewUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnClearFromRecentServiceTest {
    /**
     * Sends the amount request and blocks until its reply arrives.
     */
    private fun amountReply() = ReplyKeeper().also { DataService().getUserAmount(it) }.await()!!

    @Test
    fun removingTheTaskLogsTheSavedUserOutAndMarksTheDevice() {
        StubServer.start()
        loginToMain(signUpNewUser())
        // A successful amount reply shows the session is live before the task is removed.
        assertTrue(amountReply().getBoolean("success"))

        // The service is created and started once before its task is removed.
        val service = Robolectric.buildService(OnClearFromRecentService::class.java).create().startCommand(0, 1).get()
        // A null intent is passed, since the service is not expected to read it here.
        service.onTaskRemoved(null)
        val prefs = service.getSharedPreferences(service.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // The swiped flag is stored in the preference file named by the string resource.
        assertTrue(prefs.getBoolean(service.getString(R.string.is_device_swiped), false))
        // The service stops itself after handling the removal.
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Tasks run one after another, so this call goes after the logout, with the same cookie.
        assertEquals("invalid_user", amountReply().getString("error"))
    }
}
