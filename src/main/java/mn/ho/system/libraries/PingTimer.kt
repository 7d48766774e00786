/*
 * A repeating tick on the Handler of the creating thread: start schedules the runnable after delay
 * seconds, each run notifies the listener and reschedules itself while running, and stop clears
 * pending runs.
 */
package mn.ho.system.libraries

import android.os.Handler

import mn.ho.system.core.OnFireEventListener

class PingTimer {
    private val _Handler = Handler()
    private var _Running = false

    private val _Runnable = object : Runnable {
        var time : Long = 0
        var delay : Long = 1

        override fun run() {
            // time grows by 1000 per run whatever the delay and never resets, so timeSeconds
            // counts runs.
            time += 1000

            if (_Running) {
                if (_EventListener != null) {
                    _EventListener!!.onFire(null, this)
                }

                start()
            }
        }

        fun start() {
            _Handler.postDelayed(this, delay * 1000)
        }
    }

    private var _EventListener : OnFireEventListener? = null

    val timeSeconds : Long
        get() = _Runnable.time / 1000

    fun setOnFireEventListener(eventListener : OnFireEventListener) {
        _EventListener = eventListener
    }

    fun start(delay : Long = 1) {
        _Running = true

        _Runnable.delay = delay
        _Handler.removeCallbacks(_Runnable)
        _Runnable.start()
    }

    fun stop() {
        _Running = false

        _Handler.removeCallbacks(_Runnable)
    }
}
