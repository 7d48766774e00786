/*
 * Drives the turn-timer view with Robolectric's looper clock and a counting canvas to check the
 * ring's bounds, its sweep over time and its single beep. Every media player created after setUp
 * registers its listener is collected in a list, so the test can ask which players are playing.
 * Frames are paused so that they follow the advanced clock, and each ring drawn is counted through
 * a Canvas subclass.
 */
package mn.ho.nnpoker.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Looper
import mn.ho.nnpoker.activities.GameHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyImageViewTest {
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // Each media source reports a 1000 ms length with no preparation delay, so players can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The listener is set before the sounds are prepared so that the players created then are
        // captured.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        GameHelper.prepareSounds(RuntimeEnvironment.getApplication())
        // Frames come as the clock advances, as on a device, rather than all at once.
        ShadowChoreographer.setPaused(true)
    }

    @Test
    fun turnRingSweepsWithTheTimeAndBeepsOnceOnTheUsersSeat() {
        // The clock moves in 100 ms steps so that paused frames run along the way, for example 40
        // steps for 4000 ms.
        val advance = { ms: Long -> repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        var rings = 0
        val canvas = object : Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            // Each drawBitmap call counts as one ring drawn.
            override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) { rings++ }
        }
        val playing = { players.filter { it.isPlaying } }
        val view = MyImageView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 100) }
        // In a 100x100 layout the ring is inset by 10 on the left and right, 5 at the top and 15
        // at the bottom.
        assertEquals(RectF(10f, 5f, 90f, 85f), view.mCircleInnerBounds)
        view.draw(canvas)
        assertEquals(0, rings)

        view.start(10, true)
        advance(4000)
        // 4 s of a 10 s turn is 40% of 360, that is 144 degrees, with 8 degrees allowed for frame
        // timing.
        assertEquals(144f, view.mCircleSweepAngle, 8f)
        view.draw(canvas)
        assertEquals(1 to 0, rings to playing().size)

        // Past half the time the ring turns yellow and the user's seat beeps, once.
        advance(2500)
        view.draw(canvas)
        // single() fails unless exactly one player is playing.
        val beep = playing().single()
        beep.pause()
        // Drawing again after the beep is paused must not start it again.
        view.draw(canvas)
        assertEquals(emptyList<MediaPlayer>(), playing())

        view.stop()
        view.draw(canvas)
        // The three draws while running add one ring each, and the draw after stop adds none.
        assertEquals(3, rings)

        // Another player's seat stays silent.
        MyImageView(RuntimeEnvironment.getApplication()).apply {
            layout(0, 0, 100, 100)
            // false marks a seat that is not the user's, so no sound is expected.
            start(10, false)
            advance(6500)
            draw(canvas)
        }
        // The second view adds one ring, and no player is playing.
        assertEquals(4 to 0, rings to playing().size)
    }
}
