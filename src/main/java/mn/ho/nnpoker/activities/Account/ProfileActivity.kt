/*
 * Shows the full-screen profile screen. It sets a background image from assets and wires the back
 * and settings buttons. It passes every file name in the "avatars" asset folder to AvatarManager
 * to build the selectable grid, then hides the system UI. It hides the system UI again on each
 * touch the activity receives.
 */
package mn.ho.nnpoker.activities.Account

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.SharedPerforms
import mn.ho.nnpoker.libraries.views.SystemUiVisibilityHider

class ProfileActivity : AppCompatActivity() {

    private var sysNavHider: SystemUiVisibilityHider? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Android requires requestWindowFeature to run before setContentView, so this order must
        // be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_profile)

        val layout = findViewById<RelativeLayout>(R.id.activity_layout)
        val ims = assets.open("images/main_background.jpg")
        val d = Drawable.createFromStream(ims, null)
        ims.close()
        layout.background = d

        val btnBack = findViewById<ImageView>(R.id.ivBackButton)
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        val btnSetting = findViewById<ImageView>(R.id.ivSettingsButton)
        btnSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                SharedPerforms.callSettingsActivity(this@ProfileActivity)
            }
        })

        // assets.list returns names relative to "avatars", which matches the prefix AvatarManager
        // adds when opening each file.
        val imagesList = assets.list("avatars")
        val gridLayout = findViewById<GridLayout>(R.id.avatarGridLayout)
        val avatarManager = AvatarManager(this@ProfileActivity, imagesList, gridLayout)
        // This reads every avatar asset synchronously on the UI thread, and an IOException here
        // escapes onCreate.
        avatarManager.run()

        sysNavHider = SystemUiVisibilityHider(window)
        sysNavHider?.run()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The system UI is hidden again only for touches that reach the activity's onTouchEvent,
        // meaning touches its child views did not consume.
        sysNavHider?.run()
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
