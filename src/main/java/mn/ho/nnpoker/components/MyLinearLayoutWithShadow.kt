/*
 * Gives a LinearLayout a background built by ViewHelper.generateBackgroundWithShadow. All three
 * constructors call the same setup, so the background applies whether the layout is created in
 * code or inflated from XML.
 */
package mn.ho.nnpoker.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

import mn.ho.nnpoker.R
import mn.ho.system.helpers.ViewHelper

class MyLinearLayoutWithShadow : LinearLayout {
    constructor(context: Context) : super(context) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initBackground()
    }

    private fun initBackground() {
        // Passes resource ids rather than resolved colors and sizes, along with the view itself,
        // and replaces any background set before this call.
        this.background = ViewHelper.generateBackgroundWithShadow(this,
                R.color.colorWhiteTrans,
                R.dimen.gap3,
                R.color.colorBlackTrans,
                R.dimen.gap3,
                Gravity.TOP
        )
    }
}
