/*
 * Puts a window into sticky immersive fullscreen and listens for system UI visibility changes on
 * its decor view. The listener is registered in the constructor; run() applies the hide flags only
 * when the current flags differ.
 */
package mn.ho.nnpoker.libraries.views

import android.os.Handler
import android.view.View
import android.view.Window

/**
 * Help class to hide device system ui
 *
 */

class SystemUiVisibilityHider
constructor(w: Window) : View.OnSystemUiVisibilityChangeListener {
    private val window: Window = w
    //Hide everything
    private val flagHideSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    private var isFlagHideSystemUI = false

    init {
        window.decorView.setOnSystemUiVisibilityChangeListener(this)
    }

    //Handle the visibility change
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // This is an exact comparison, so any extra or missing flag counts as a difference.
        if (window.decorView.systemUiVisibility != flagHideSystemUI) {
            // The Handler binds to the calling thread's looper and resets the flag after 1000 ms.
            Handler().postDelayed({ isFlagHideSystemUI = false }, 1000)
        }
    }

    //Run hider function
    fun run() {
        if (window.decorView.systemUiVisibility != flagHideSystemUI) {
            isFlagHideSystemUI = true
            window.decorView.systemUiVisibility = flagHideSystemUI
        }
    }
}
