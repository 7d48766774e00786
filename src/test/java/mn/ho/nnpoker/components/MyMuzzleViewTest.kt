package mn.ho.nnpoker.components

import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import mn.ho.nnpoker.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyMuzzleViewTest {
    private val attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.muzzleFillColor, "#ff00ff00").addAttribute(R.attr.muzzlePercentX, "25")
        .addAttribute(R.attr.muzzleRadius, "4px").addAttribute(R.attr.muzzleStartX, "30px")
        .addAttribute(R.attr.strokeColor, "#ffff0000").addAttribute(R.attr.strokeWidth, "2px").build()

    /** Draws at 400x60; gives the lines (x1, y1, x2, y2), the path's colour and the lines' colour. */
    private fun draw(layout: (Int, Int, Int, Int) -> Unit, onDraw: (Canvas) -> Unit): Triple<List<List<Float>>, Int?, Int> {
        layout(0, 0, 400, 60)
        val canvas = Canvas()
        onDraw(canvas)
        val shadow = shadowOf(canvas)
        val lines = (0 until shadow.linePaintHistoryCount).map { shadow.getDrawnLine(it).run { listOf(startX, startY, stopX, stopY) } }
        val pathColor = if (shadow.pathPaintHistoryCount > 0) shadow.getDrawnPathPaint(0).color else null
        return Triple(lines, pathColor, shadow.getDrawnLine(0).paint.color)
    }

    @Test
    fun muzzlesReadTheirAttributesAndPointAtThePercentPosition() {
        // 25% of 400 is x = 100; the triangle's half base is 5/6 of the height, 50.
        val bottom = MyMuzzleBottomView(RuntimeEnvironment.getApplication(), attrs)
        assertEquals(Triple(listOf(listOf(4f, 0f, 50f, 0f), listOf(150f, 0f, 396f, 0f), listOf(50f, 0f, 100f, 58f),
            listOf(100f, 58f, 150f, 0f)), Color.GREEN, Color.RED), draw(bottom::layout, bottom::onDraw))

        val top = MyMuzzleTopView(RuntimeEnvironment.getApplication(), attrs)
        assertEquals(Triple(listOf(listOf(4f, 58f, 50f, 58f), listOf(150f, 58f, 396f, 58f), listOf(50f, 58f, 100f, 0f),
            listOf(100f, 0f, 150f, 58f)), Color.GREEN, Color.RED), draw(top::layout, top::onDraw))

        // Without a percent the start x is used; a hidden muzzle leaves a plain line.
        top.setPercentX(0)
        assertEquals(listOf(-20f, 58f, 30f, 0f), draw(top::layout, top::onDraw).first[2])
        bottom.setMuzzleShow(false)
        assertEquals(listOf(listOf(0f, 0f, 400f, 0f)) to null, draw(bottom::layout, bottom::onDraw).run { first to second })

        // Placed in a panel, the bottom view (a layout) draws too, as the top view does.
        val panel = FrameLayout(RuntimeEnvironment.getApplication())
        panel.addView(MyMuzzleBottomView(RuntimeEnvironment.getApplication(), attrs), FrameLayout.LayoutParams(-1, -1))
        panel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        assertEquals(4, draw(panel::layout, panel::draw).first.size)
    }
}
