/*
 * Switches between a form view and a progress bar, so that one shows while the other is hidden. On
 * API 13 and later both views animate alpha over the platform's short animation time; older
 * devices just swap visibility.
 */
package mn.ho.nnpoker.libraries.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.View
import android.widget.ProgressBar

class VisibilityToggler(val context: Context, val res: Resources) {

    fun showProgressBar(show: Boolean, mForm: View, mProgress: ProgressBar) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            val shortAnimTime = res.getInteger(android.R.integer.config_shortAnimTime).toLong()

            // Visibility is set before the fade starts.
            mForm.visibility = if (show) View.GONE else View.VISIBLE
            mForm.animate().setDuration( shortAnimTime).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mForm.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            mProgress.visibility = if (show) View.VISIBLE else View.GONE
            // The alpha target is the opposite of the form's: show=true fades the progress bar to
            // 1 and the form to 0.
            mProgress.animate().setDuration(shortAnimTime).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mProgress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })

        } else {

            mProgress.visibility = if (show) View.VISIBLE else View.GONE
            mForm.visibility = if (show) View.GONE else View.VISIBLE
        }
    }
}
