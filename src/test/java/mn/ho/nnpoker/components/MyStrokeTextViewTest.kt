/*
 * Draws the stroke text view once on a recording canvas to check its two text passes. Each
 * drawText call is captured along with the view's own paint at that moment, which shows the
 * outline pass and then the fill pass in order.
 */
package mn.ho.nnpoker.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import mn.ho.nnpoker.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyStrokeTextViewTest {
    @Test
    fun drawsTheOutlineInTheStrokeColourUnderTheText() {
        // The stroke colour is opaque red and the stroke width is 4 pixels; the text colour set
        // below is blue, so the two passes can be told apart.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.strokeColor, "#ffff0000")
            .addAttribute(R.attr.strokeWidth, "4px").build()
        val view = MyStrokeTextView(RuntimeEnvironment.getApplication(), attrs).apply {
            text = "All in"
            setTextColor(Color.BLUE)
            // An exact 300 by 60 measure and layout give the view a size, so draw reaches the text
            // passes.
            measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
            layout(0, 0, 300, 60)
        }
        // Each text pass is seen with the view's paint as it is then.
        val passes = mutableListOf<List<Any>>()
        // This canvas records each drawText call instead of painting anything.
        val canvas = object : Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                // The view's own paint is read here rather than the paint argument, so the record
                // shows the colour, style and width the view has set for that pass.
                passes += view.paint.run { listOf(text.toString(), color, style, strokeWidth) }
            }
        }
        view.draw(canvas)
        // There are two passes in this order: a red stroke outline first, then the blue fill on
        // top, both with width 4.
        assertEquals(listOf(listOf("All in", Color.RED, Paint.Style.STROKE, 4f), listOf("All in", Color.BLUE, Paint.Style.FILL, 4f)), passes)
        // After drawing, the text colour is blue again, so the outline colour does not stay on the
        // view.
        assertEquals(Color.BLUE, view.currentTextColor)
    }
}
