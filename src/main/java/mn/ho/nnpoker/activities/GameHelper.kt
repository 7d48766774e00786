/*
 * Plays the game's sound effects and looping music from the app assets, and reads values from the
 * shared game data. prepareSounds must run first: it fills a private map from file name to a
 * prepared, non-looping player, which the playSoundOnce methods rewind and restart. playMusic adds
 * a looping player to looperSoundList on a new thread, and the other music methods act on every
 * player in that list. Volumes are worked out from the stored sound and music options each time
 * they are applied.
 */
package mn.ho.nnpoker.activities

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.os.CountDownTimer
import java.util.concurrent.CopyOnWriteArrayList

import mn.ho.nnpoker.App
import mn.ho.nnpoker.AppKeys
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper

import org.json.JSONObject

object GameHelper {
    val VOLUME_OFF = 0.00f
    var VOLUME_ON = 1.00f
        private set

    var MUSIC_VOLUME = "music_volume"
        private set
    var SOUND_VOLUME = "sound_volume"
        private set

    /**
     * A copy-on-write list lets the music thread add players while other calls iterate over the
     * list.
     */
    val looperSoundList = CopyOnWriteArrayList<MediaPlayer>()

    fun prepareSounds(context: Context) {
        // Clearing first makes each call rebuild the map from the current asset lists.
        prepareSoundsList.clear()

        // sounds preparation
        var list: Array<String> = context.assets.list("sounds")
        for(fn in list) {
            // Only .wav assets are loaded, and the map key is the bare file name without its
            // folder.
            if(!fn.endsWith(".wav"))
                continue

            val sndFile = "sounds/$fn"
            val player = MediaPlayer()
            val afd: AssetFileDescriptor = context.assets.openFd(sndFile)
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            // prepare is synchronous, so this loop blocks the calling thread until every file is
            // ready.
            player.prepare()
            player.isLooping = false
            var v = soundVolume(VOLUME_ON)
            player.setVolume(v, v)
            prepareSoundsList[fn] = player
        }

        // actions preparation
        list = context.assets.list("sounds/action")
        for(fn in list) {
            if(!fn.endsWith(".wav")) continue
            val sndFile = "sounds/action/$fn"
            val player = MediaPlayer()
            val afd: AssetFileDescriptor = context.assets.openFd(sndFile)
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            player.prepare()
            player.isLooping = false
            var v = soundVolume(VOLUME_ON)
            player.setVolume(v, v)
            prepareSoundsList[fn] = player
        }
    }
    /** [on] when the sound option is on, else silent. */
    private fun soundVolume(on: Float): Float {
        val vol: String = App.storage.loadOptions(SOUND_VOLUME)
        // An empty option counts as on. Any other stored value that is not 1.0 mutes: "1.0" gives
        // on, and "0.0" gives 0. A non-numeric value makes toFloat throw.
        return if(vol.isEmpty() || vol.toFloat() ==  VOLUME_ON) on else VOLUME_OFF
    }
    /**
     * Unknown names are ignored, and errors are only printed. It plays at 0.75, or silent when
     * the sound option mutes.
     */
    fun playSoundOnce(soundFileName: String) {
        try {
            val player = prepareSoundsList[soundFileName]
            if(player != null) {
                // Each name has one player, so a clip that is still playing is restarted from 0
                // and does not overlap itself.
                if(player.isPlaying) player.pause()
                player.seekTo(0)
                val v = soundVolume(0.75f)
                player.setVolume(v, v)
                player.start()
            }
        } catch(ex: Exception) {
            ex.printStackTrace()
        }
    }
    fun playSoundOnceWithVolume(soundFileName: String) {
        try {
            val player = prepareSoundsList[soundFileName]
            if(player != null) {
                if(player.isPlaying) player.pause()
                player.seekTo(0)
                // This works like playSoundOnce but plays at 0.7.
                val v = soundVolume(0.7f)
                player.setVolume(v, v)
                player.start()
            }
        } catch(ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * This is an insertion-ordered map from bare file name to prepared player, and only
     * prepareSounds fills it.
     */
    private val prepareSoundsList = linkedMapOf<String, MediaPlayer>()

    fun volumeMusic() {
        for(player in looperSoundList) {
            val v = App.storage.loadOptions(MUSIC_VOLUME).run {
                // Music plays at half of VOLUME_ON, which is 0.5, unless a stored music option
                // differs from 1.0, which mutes it.
                if(isNotEmpty() && toFloat() !=  VOLUME_ON) VOLUME_OFF else VOLUME_ON/2
            }
            player.setVolume(v, v)
        }
    }
    fun stopMusic() {
        // Every player is released, so music stays silent until playMusic is called again.
        for(mp in looperSoundList) { mp.stop(); mp.release() }
        looperSoundList.clear()
    }
    fun pauseMusic() { for(mp in looperSoundList) mp.pause() }
    fun resumeMusic() { for(mp in looperSoundList) mp.start() }
    fun playMusic(context: Context, soundFileName: String) {
        Thread(Runnable {
            try {
                val sndFile = "sounds/$soundFileName"
                val player: MediaPlayer = MediaPlayer()
                // The player joins the list before it is prepared, so the music calls can reach it
                // while it is still being set up.
                looperSoundList.add(player)
                val afd: AssetFileDescriptor = context.assets.openFd(sndFile)
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                player.prepare()
                val v = App.storage.loadOptions(MUSIC_VOLUME).run {
                    if(isNotEmpty() && toFloat() !=  VOLUME_ON) VOLUME_OFF else VOLUME_ON/2
                }
                player.setVolume(v, v)
                player.isLooping = true
                player.start()
            } catch(ex: Exception) {
                ex.printStackTrace()
            }
        }).start()
    }

    fun setTimeout(tick: OnFireEventListener, finish: OnFireEventListener? = null, delaySecond: Int = 15, args: Any? = null) {
        // Seconds are turned into milliseconds: the default of 15 gives 15000, so tick fires about
        // once a second and finish fires once at the end.
        val delay = delaySecond.toLong() * 1000
        object : CountDownTimer(delay, 1000) {
            override fun onTick(millisUntilFinished: Long) { tick.onFire(null, args) }
            override fun onFinish() { finish?.onFire(null, args) }
        }.start()
    }
    fun get_action_id(name: String): Int {
        val d = App.bag.getData(AppKeys.k_game_action)
        // getInt throws a JSONException when the action name is missing from the stored object.
        return (d as JSONObject).getInt(name)
    }
    fun get_option_value(name: String): String {
        val d = App.bag.getData(AppKeys.k_game_option)
        return (d as JSONObject).getString(name)
    }
    fun getAvatarNameOfPlayer(gplayer: JSONObject): String {
        val customdata = gplayer.getString("customdata")
        // customdata may be a JSON object, so {"avatar":"a.png"} gives a.png. A plain .png or .jpg
        // name such as b.jpg is returned as it is, and anything else gives an empty string.
        return when {
            customdata.startsWith("{") -> {
                JSONObject(customdata).optString("avatar")
            }
            AppHelper.isEmpty(customdata) -> ""
            customdata.endsWith(".png") || customdata.endsWith(".jpg") -> customdata
            else -> ""
        }
    }
    fun getCurrentIndexAsVisibleIndex(centerIndex: Int, currIndex: Int, capacity: Int): Int {
        // Seats are rotated so that centerIndex shows as 0. With centerIndex 3 and capacity 9,
        // currIndex 1 gives x = -2 and returns 7, and currIndex 5 returns 2. A negative
        // centerIndex returns currIndex unchanged.
        val x = currIndex - centerIndex
        return if(centerIndex >= 0) if(x < 0) (capacity + x) else x
            else currIndex
    }
}
