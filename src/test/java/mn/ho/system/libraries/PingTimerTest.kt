/*
 * Starts the ping timer with a two-second delay and advances Robolectric's main looper, checking
 * how many times the listener fires before and after the timer is stopped.
 */
package mn.ho.system.libraries

import android.os.Looper
import android.view.View
import mn.ho.system.core.OnFireEventListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PingTimerTest {
    @Test
    fun firesEveryDelayUntilStopped() {
        val timer = PingTimer()
        var fired = 0
        timer.setOnFireEventListener(object : OnFireEventListener {
            override fun onFire(v: View?, args: Any?) = true.also { fired++ }
        })
        // The delay is given in seconds.
        timer.start(2)
        val looper = shadowOf(Looper.getMainLooper())
        // Before two seconds have passed, nothing fires.
        looper.idleFor(Duration.ofMillis(1900))
        assertEquals(0, fired)
        // At about 5.9 seconds in, the timer has fired at 2 and at 4 seconds, and timeSeconds
        // reads 2.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(2 to 2L, fired to timer.timeSeconds)
        // After stop, ten more seconds pass with no further fires.
        timer.stop()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2, fired)
    }
}
