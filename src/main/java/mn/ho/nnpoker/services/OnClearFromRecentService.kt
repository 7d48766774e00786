package mn.ho.nnpoker.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import mn.ho.nnpoker.R

/**
 * Logs the saved user out when the app's task is swiped away, and marks the device as swiped.
 */
class OnClearFromRecentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onTaskRemoved(rootIntent: Intent?) {
        val prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        LogoutSend().Logout(prefs.getInt(getString(R.string.saved_user_id), 0))
        prefs.edit().putBoolean(getString(R.string.is_device_swiped), true).commit()
        stopSelf()
    }
}
