/*
 * Fills a grid with avatar thumbnails read from the app's "avatars" assets and lets the user pick
 * one. run() must be called once to inflate one item per asset name, and each item's click goes
 * through selectImageView. selectImageView moves the green highlight from the previously chosen
 * view, tracked in prev_iv, to the clicked one. It then posts the asset name through DataService;
 * a successful reply updates App.loggedUser and shows a toast.
 */
package mn.ho.nnpoker.activities.Account

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView

import java.io.IOException

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import mn.ho.nnpoker.services.DataService
import mn.ho.system.net.AsyncTaskInterface
import mn.ho.system.net.HttpPassKeys
import mn.ho.system.net.OnHttpTaskListener

import org.json.JSONObject

class AvatarManager(
        var mContext: Context,
        private val mThumbIds: Array<String>,
        private val mGridLayout: GridLayout)
{
    /**
     * The view currently showing the green border, or null before the first click; it is the only
     * state shared between clicks.
     */
    private var prev_iv: ImageView? = null
    val service = DataService()

    fun selectImageView(iv: ImageView) {
        if (prev_iv != null) {
            // Only the foreground border is swapped, because run() set the avatar picture as the
            // background, so the picture stays visible.
            prev_iv?.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.selector_avatar_bordered_bg))
        }

        iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.selector_avatar_bordered_bg_green))
        // The tag holds the bare asset file name that run() stored, so that name is what gets
        // saved.
        save_avatar(iv.tag.toString())
        prev_iv = iv
    }

    fun save_avatar(value: String) {
        service.postMyAvatar(value, object : OnHttpTaskListener {
            override fun OnTaskStarted(asyncTask: AsyncTaskInterface) {

            }

            override fun OnTaskProgress(progress: Int?) {

            }

            override fun OnTaskCompleted(result: JSONObject?, asyncTask: AsyncTaskInterface, isCancelled: Boolean) {
                // optBoolean yields false when the success key is absent, so a reply without it
                // counts as an error.
                if (result != null && result.optBoolean(HttpPassKeys.isSUCCESS)) {
                    val post_result = result.getJSONObject(HttpPassKeys.DATA);
                    // loggedUser is updated only when the server reports at least one changed row
                    // and the value is longer than one character; the success toast still shows
                    // when neither holds.
                    if (post_result.getInt("affectedRows") > 0 && value.length > 1) {
                        App.loggedUser.put("customdata", value)
                    }
                    App.showToast(R.string.sysmsg_save_success)
                } else {
                    App.showToast(R.string.sysmsg_error_occur)
                }
            }
        })
    }

    @Throws(IOException::class)
    fun run() {
        // A single border drawable is loaded once and set as the foreground of every item.
        val border = ContextCompat.getDrawable(mContext, R.drawable.selector_avatar_bordered_bg)

        var i = 0
        val count = mThumbIds.size
        while (i < count) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val gridItem = inflater.inflate(R.layout.grid_avatar_item, null)
            val iv = gridItem.findViewById<ImageView>(R.id.ivAvatarItem)
            val imgAsset = mThumbIds[i]
            // Names in mThumbIds are relative to the "avatars" asset folder, so the prefix
            // restores the full asset path; a missing file throws IOException out of run().
            var ims = mContext.assets.open("avatars/" + imgAsset)
            var d = Drawable.createFromStream(ims, null)
            ims.close()
            // The avatar goes in the background so the foreground can hold the border state.
            iv.background = d

            iv.setImageDrawable(border)
            iv.tag = imgAsset

            mGridLayout.addView(gridItem)

            iv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    selectImageView(view as ImageView)
                }
            })
            i++
        }
    }
}
