/*
 * Robolectric tests of GameHelper's sound, music, countdown and lookup helpers. setUp gives every
 * created media player a one-second length and records it in players. Calls made in a wrong state
 * are emulated instead of thrown, so the tests can read each player's volume and play state
 * through its shadow. The tests set sound and music volumes through App.storage options and check
 * the resulting player volumes. They also drive the countdown with the main looper and read
 * actions and options from App.bag.
 */
package mn.ho.nnpoker.activities

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.nnpoker.waitUntil
import mn.ho.system.core.OnFireEventListener
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameHelperTest {
    /**
     * The create listener fills this list in the order the players are made. JUnit makes a new
     * instance for each test, so each test starts with an empty list.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // EMULATE makes a call in a wrong state act as a real player would rather than fail the
        // test.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player; shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
    }

    /**
     * Only the left channel is read, and the checks take it as the player's volume.
     */
    private fun volume(player: MediaPlayer) = shadowOf(player).leftVolume

    @Test
    fun soundsArePreparedMutedByTheOptionAndPlayedOnce() {
        // Volume options are stored as strings, and 0.0 mutes.
        App.storage.saveOptions(GameHelper.SOUND_VOLUME, "0.0")
        GameHelper.prepareSounds(context)
        // The host also lists the files of sounds/action under sounds, so there are at least 14.
        assertTrue(players.size >= 14 && players.all { volume(it) == 0f && !it.isPlaying })

        // Muted, they play silent; with sound on, at 0.75 and the turn beep at 0.7.
        val play = { sound: String, beep: String -> GameHelper.playSoundOnce(sound); GameHelper.playSoundOnce("nothing.wav")
            GameHelper.playSoundOnceWithVolume(beep); players.filter { it.isPlaying }.map(::volume).sorted() }
        // Only the played sound and the beep are playing, since nothing.wav starts no player, and
        // both are silent.
        assertEquals(listOf(0f, 0f), play("call.wav", "beep.wav"))
        App.storage.saveOptions(GameHelper.SOUND_VOLUME, "1.0")
        // The call and beep players from before still play at 0, and the new pair plays at 0.75
        // and 0.7. So the option is applied when a sound starts, and sounds already playing keep
        // their volume.
        assertEquals(listOf(0f, 0f, 0.7f, 0.75f), play("fold.wav", "set.wav"))
        // Played again while playing, both start over and play.
        assertEquals(listOf(0f, 0f, 0.7f, 0.75f), play("fold.wav", "set.wav"))
    }

    @Test
    fun musicLoopsAtHalfVolumeFollowsTheOptionAndStops() {
        GameHelper.looperSoundList.clear()
        GameHelper.playMusic(context, "background.wav")
        // The test runs the main looper until the single created player is playing.
        waitUntil { players.singleOrNull()?.isPlaying == true }
        val music = players.single()
        assertEquals(listOf(music), GameHelper.looperSoundList)
        assertTrue(music.isLooping)
        // The music starts looping at 0.5.
        assertEquals(0.5f, volume(music))

        App.storage.saveOptions(GameHelper.MUSIC_VOLUME, "0.0")
        // volumeMusic applies the saved music option to the playing music, here 0.0, so its volume
        // drops to 0.
        GameHelper.volumeMusic()
        assertEquals(0f, volume(music))
        GameHelper.pauseMusic()
        assertFalse(music.isPlaying)
        GameHelper.resumeMusic()
        assertTrue(music.isPlaying)
        GameHelper.stopMusic()
        // stopMusic leaves the player in the END state and empties looperSoundList.
        assertEquals(ShadowMediaPlayer.State.END to 0, shadowOf(music).state to GameHelper.looperSoundList.size)
    }

    @Test
    fun setTimeoutTicksEachSecondThenFinishesOnce() {
        val fired = mutableListOf<String>()
        fun listener(tag: String) = object : OnFireEventListener {
            override fun onFire(v: View?, args: Any?) = true.also { fired += "$tag:$args" }
        }
        // This asks for three ticks, and the same value 7 is passed to both listeners.
        GameHelper.setTimeout(listener("tick"), listener("end"), 3, 7)
        val looper = shadowOf(Looper.getMainLooper())
        // Three ticks by 2.5 seconds means the first tick comes without waiting a full second.
        looper.idleFor(Duration.ofMillis(2500))
        assertEquals(listOf("tick:7", "tick:7", "tick:7"), fired)
        // No tick comes after the third, and the end listener fires once.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("tick:7", "tick:7", "tick:7", "end:7"), fired)
    }

    @Test
    fun readsThePreparedActionsAndOptionsAndTurnsSeats() {
        // App.bag holds the maps the login prepares: action name to id, and option name to its
        // string value.
        App.bag.setData(AppKeys.k_game_action, JSONObject("""{"Fold":3}"""))
        App.bag.setData(AppKeys.k_game_option, JSONObject("""{"gp_room_ping_pong_seconds":"5"}"""))
        // get_action_id looks the name up in k_game_action, and get_option_value returns the
        // option in its string form.
        assertEquals(3, GameHelper.get_action_id("Fold"))
        assertEquals("5", GameHelper.get_option_value("gp_room_ping_pong_seconds"))

        // Seats are turned so that the user's own seat shows first.
        assertEquals(4, GameHelper.getCurrentIndexAsVisibleIndex(2, 0, 6))
        assertEquals(3, GameHelper.getCurrentIndexAsVisibleIndex(2, 5, 6))
        assertEquals(5, GameHelper.getCurrentIndexAsVisibleIndex(-1, 5, 6))
    }
}
