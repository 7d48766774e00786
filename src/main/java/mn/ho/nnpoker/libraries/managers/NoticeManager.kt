/*
 * Posts and cancels one status-bar notification that opens a given activity when tapped. The
 * NotificationManager is looked up on the first showOne and kept in a field. Both methods use the
 * fixed id 1, so each new notice replaces the previous one and stop removes it.
 */
package mn.ho.nnpoker.libraries.managers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import mn.ho.nnpoker.App

class NoticeManager {

    private var manager: NotificationManager? = null

    fun showOne(note: String, icon: Int, title: String, text: String, activity: Class<*>) {

        val context = App.context

        if (manager == null) {
            manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        val notice = Notification(icon, note, System.currentTimeMillis())
        val intent = Intent(context, activity)
        val pending = PendingIntent.getActivity(context, 0, intent, 0)

        notice.contentIntent = pending
        notice.extras.putCharSequence(Notification.EXTRA_TITLE, title)
        notice.extras.putCharSequence(Notification.EXTRA_TEXT, text)
        // The LED blinks 200 ms on and 200 ms off.
        notice.ledOnMS = 200
        notice.ledOffMS = 200
        notice.ledARGB = 0x9400d3
        notice.flags = notice.flags or Notification.FLAG_SHOW_LIGHTS

        manager!!.notify(1, notice)
    }

    fun stop() {
        // Requires showOne to have run first, because manager is only assigned there.
        manager!!.cancel(1)
    }
}
