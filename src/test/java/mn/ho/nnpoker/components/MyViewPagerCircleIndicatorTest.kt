/*
 * Walks the circle indicator through its life with a view pager. The indicator is bound to a
 * three-page pager, follows page changes and forwards them, is measured and drawn in both
 * orientations, and then has its page saved and restored. The current page is read back through
 * the indicator's saved state, and no other accessor is used.
 */
package mn.ho.nnpoker.components

import android.graphics.Canvas
import android.os.Parcel
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import mn.ho.nnpoker.R
import mn.ho.nnpoker.components.MyViewPagerCircleIndicator.CurrentPageSavedState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyViewPagerCircleIndicatorTest {
    /**
     * The radius of 5px and the gap of 3px set the sizes checked below.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.indicatorCircleRadius, "5px").addAttribute(R.attr.indicatorCircleGap, "3px").build()

    /**
     * Reads the page the indicator holds by casting its saved state.
     */
    private fun page(indicator: MyViewPagerCircleIndicator) = (indicator.onSaveInstanceState() as CurrentPageSavedState).currentPage

    @Test
    fun bindsToThePagerFollowsItsPagesAndKeepsThePage() {
        val indicator = MyViewPagerCircleIndicator(context, attrs)
        val pager = ViewPager(context)
        // With no pager bound, setting the page fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { indicator.setCurrentItem(1) }
        // A pager with no adapter cannot be bound.
        assertThrows(IllegalStateException::class.java) { indicator.setViewPager(pager) }
        // Orientation 2 is rejected; only the values 0 and 1 are used in this test.
        assertThrows(IllegalArgumentException::class.java) { indicator.setOrientation(2) }

        // Three pages, each a plain view added to the container and removed again on destroy.
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any = View(context).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        val selected = mutableListOf<Int>()
        // The indicator passes the pager's page selections on to this listener.
        indicator.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) { selected += position }
        })
        // Binding with page 2 also moves the pager to page 2, and the listener hears 2.
        indicator.setViewPager(pager, 2)
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        // A later change on the pager reaches the listener, and the indicator now holds page 1.
        assertEquals(listOf(2, 1) to 1, selected to page(indicator))

        // One circle per page: 3 * 10 + 2 gaps of 3, plus 1; the centres step by 13.
        indicator.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST))
        // The width is 37 and the height is one diameter plus 1, so 10 + 1 = 11.
        assertEquals(37 to 11, indicator.measuredWidth to indicator.measuredHeight)
        val canvas = Canvas()
        indicator.onDraw(canvas)
        // Robolectric's canvas shadow keeps each drawn circle, so their centres can be read back
        // in drawing order.
        val circles = shadowOf(canvas).run { (0 until circlePaintHistoryCount).map { getDrawnCircle(it).centerX } }
        // The first centre is at the radius, 5, and each later one is 2 * 5 + 3 = 13 further on.
        assertEquals(listOf(5f, 18f, 31f), circles)
        // Orientation 1 stacks the circles down the y axis with the same spacing.
        indicator.setOrientation(1)
        val down = Canvas().also { indicator.onDraw(it) }
        assertEquals(listOf(5f, 18f, 31f), shadowOf(down).run { (0 until circlePaintHistoryCount).map { getDrawnCircle(it).centerY } })

        // The saved state goes through a Parcel and its CREATOR, as it would when the system saves
        // it.
        val parcel = Parcel.obtain()
        indicator.onSaveInstanceState()!!.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = MyViewPagerCircleIndicator(context, attrs)
        restored.onRestoreInstanceState(CurrentPageSavedState.CREATOR.createFromParcel(parcel))
        assertEquals(1, page(restored))
        // A base empty state carries no page, so the restored indicator falls back to page 0.
        restored.onRestoreInstanceState(View.BaseSavedState.EMPTY_STATE)
        assertEquals(0, page(restored))
    }
}
