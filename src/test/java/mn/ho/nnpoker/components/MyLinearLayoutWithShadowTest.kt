/*
 * Checks the rounded background with a shadow that the shadow layout builds for itself, and the
 * one that ViewHelper.generateBackgroundWithShadow builds for a plain view. Each background is a
 * LayerDrawable whose first layer is a ShapeDrawable. Its colour, padding and insets are compared
 * in multiples of the gap3 dimension, g. The gravity argument decides which side of the shape gets
 * the doubled padding.
 */
package mn.ho.nnpoker.components

import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import mn.ho.nnpoker.R
import mn.ho.system.helpers.ViewHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyLinearLayoutWithShadowTest {
    /**
     * Copies the padding of the first layer, the shape, into a new Rect.
     */
    private fun shapePadding(drawable: LayerDrawable) = Rect().also { (drawable.getDrawable(0) as ShapeDrawable).getPadding(it) }

    @Test
    fun backgroundIsARoundedShapeWithItsShadowOnTop() {
        val context = RuntimeEnvironment.getApplication()
        val g = context.resources.getDimension(R.dimen.gap3).toInt()
        val layout = MyLinearLayoutWithShadow(context)
        val background = layout.background as LayerDrawable
        assertEquals(ContextCompat.getColor(context, R.color.colorWhiteTrans), (background.getDrawable(0) as ShapeDrawable).paint.color)
        assertEquals(Rect(g, 2 * g, g, g), shapePadding(background))
        assertEquals(View.LAYER_TYPE_SOFTWARE, layout.layerType)
        // The shape layer is inset by g on the sides and by 2g at the top and bottom.
        assertEquals(listOf(g, 2 * g, g, 2 * g), background.run { listOf(getLayerInsetLeft(0), getLayerInsetTop(0), getLayerInsetRight(0), getLayerInsetBottom(0)) })

        // A plain View is used so that only the generator's output is tested, not the layout's own
        // background.
        val plain = View(context)
        fun padding(gravity: Int) = shapePadding(ViewHelper.generateBackgroundWithShadow(plain,
            R.color.colorWhiteTrans, R.dimen.gap3, R.color.colorBlackTrans, R.dimen.gap3, gravity) as LayerDrawable)
        // CENTER gives even padding of g, while BOTTOM doubles only the bottom padding.
        assertEquals(Rect(g, g, g, g), padding(Gravity.CENTER))
        assertEquals(Rect(g, g, g, 2 * g), padding(Gravity.BOTTOM))
    }
}
