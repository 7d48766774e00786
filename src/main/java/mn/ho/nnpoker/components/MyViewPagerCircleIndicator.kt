package mn.ho.nnpoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import mn.ho.nnpoker.R

/**
 * Shows one circle per adapter page, with the current page in activeColor and the others in
 * defaultColor.
 */
class MyViewPagerCircleIndicator(context: Context, attrs: AttributeSet) :
    View(context, attrs), MyViewPagerIndicator {

    internal var paint: Paint = Paint()
    private val circleGap: Float
    private val circleRadius:Float

    private var mViewPager: ViewPager? = null
    private var mListener: ViewPager.OnPageChangeListener? = null
    private var mOrientation: Int = 0

    private val activeColor:Int
    private val defaultColor:Int

    private var mScrollState: Int = 0
    private var mCurrentPage: Int = 0

    val orientation: Int
        get() = mOrientation

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleIndicatorStyleable,0,0)
        activeColor = typedArray.getColor(R.styleable.CircleIndicatorStyleable_indicatorActiveColor, Color.GREEN)
        defaultColor = typedArray.getColor(R.styleable.CircleIndicatorStyleable_indicatorDefaultColor, Color.RED)
        circleGap = typedArray.getDimension(R.styleable.CircleIndicatorStyleable_indicatorCircleGap, 3f)
        circleRadius = typedArray.getDimension(R.styleable.CircleIndicatorStyleable_indicatorCircleRadius, 5f)
    }

    /**
     * Set the indicator orientation (0 = horizontal, 1 = vertical).
     *
     * @param orientation the new orientation
     */
    fun setOrientation(orientation: Int) {
        // Only 0 and 1 are accepted. Any other value throws without changing the orientation.
        when (orientation) {
            0, 1 -> {
                mOrientation = orientation
                requestLayout()
                return
            }
            else -> throw IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.")
        }
    }

    /**
     * Bind the indicator to a ViewPager.
     */
    override fun setViewPager(view: ViewPager) {
        // Rebinding the same pager returns early, so the listener is never registered twice.
        if (mViewPager == view) {
            return
        }
        // Detaching from the previous pager stops it from sending events here.
        if (mViewPager != null) {
            mViewPager!!.removeOnPageChangeListener(this)
        }
        // Measuring and drawing read the adapter's page count, so binding requires an adapter.
        if (view.adapter == null) {
            throw IllegalStateException("ViewPager does not have adapter instance.")
        }

        mViewPager = view
        mViewPager!!.addOnPageChangeListener(this)
        invalidate()
    }

    /**
     * Bind the indicator to a ViewPager and select the initial page.
     */
    override fun setViewPager(view: ViewPager, initialPosition: Int) {
        // Binding comes first because setCurrentItem throws while no pager is bound.
        setViewPager(view)
        setCurrentItem(initialPosition)
    }

    /**
     * Set the current page of both the ViewPager and indicator.
     */
    override fun setCurrentItem(item: Int) {
        if (mViewPager == null) {
            throw IllegalStateException("ViewPager has not been bound.")
        }
        mViewPager!!.currentItem = item
        mCurrentPage = item
        invalidate()
    }

    override fun notifyDataSetChanged() {
        invalidate()
    }

    /**
     * <p>Pass page scroll state changes on to the listener</p>
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (null != mListener)
            mListener!!.onPageScrollStateChanged(state)
    }

    /**
     * <p>Pass page scrolled events on to the indicator</p>

     * @param position
     * *            Position index of the first page currently being displayed.
     * *            Page position+1 will be visible if positionOffset is nonzero.
     * *
     * @param positionOffset
     * *            Value from [0, 1) indicating the offset from the page at position.
     * *
     * @param positionOffsetPixels
     * *            Value in pixels indicating the offset from position.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float,
                                positionOffsetPixels: Int) {
        if (null != mListener)
            mListener!!.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    /**
     * <p>Pass page selected events on to the indicator</p>

     * @param position
     * *            The page position that is fully visible in the view pager.
     */
    override fun onPageSelected(position: Int) {
        // The highlighted page changes here only while the scroll state is idle. The event is
        // forwarded either way.
        if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
            mCurrentPage = position
            invalidate()
        }
        if (null != mListener)
            mListener!!.onPageSelected(position)
    }

    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        mListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mOrientation == 0) {
            setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec))
        } else {
            setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec))
        }
    }

    /**
     * Determines the size of this view along its orientation

     * @param measureSpec
     * *            A measureSpec packed into an int
     * *
     * @return The size of the view, honoring constraints from measureSpec
     */
    private fun measureLong(measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        // With no pager bound, the measure spec size is used as is.
        if (specMode == View.MeasureSpec.EXACTLY || mViewPager == null) {
            //We were told how big to be
            result = specSize
        } else {
            //Calculate the size according the views count
            val count = mViewPager!!.adapter!!.count
            // For a radius of 5, a gap of 3, 4 pages and no padding: 4*10 + 3*3 + 1 = 50. The +1
            // offsets the truncation in toInt.
            result = (paddingLeft + paddingRight
                    + count * 2 * circleRadius + (count - 1) * circleGap + 1).toInt()
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    /**
     * Determines the size of this view across its orientation

     * @param measureSpec
     * *            A measureSpec packed into an int
     * *
     * @return The size of the view, honoring constraints from measureSpec
     */
    private fun measureShort(measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize
        } else {
            //Measure the size
            result = (2 * circleRadius + paddingTop + paddingBottom + 1).toInt()
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize)
            }
        }
        return result
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mViewPager==null || mViewPager!!.adapter == null) {
            return
        }
        val count = mViewPager!!.adapter!!.count
        if (count <= 0)
            return
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.style = Paint.Style.FILL
        paint.color = activeColor
        // A page beyond the adapter's count, for example after the data shrinks, is moved to the
        // last page. That call invalidates, so the next draw shows it.
        if (mCurrentPage >= count) {
            setCurrentItem(count - 1)
            return
        }

        val circleWidth = 2 * circleRadius
        // A non-positive radius draws nothing.
        if (circleWidth > 0) {

            val paddingTop = paddingTop.toFloat()
            val paddingLeft = paddingLeft.toFloat()

            val dX = paddingLeft + circleRadius
            val dY = paddingTop + circleRadius
            //Draw one filled circle per page, across (orientation 0) or down
            for (iLoop in 0..count - 1) {
                paint.color = if (iLoop==mCurrentPage)activeColor else defaultColor

                // The step between centers is truncated to whole pixels. With a radius of 5
                // and a gap of 3 the step is 13, so the third circle is at 5 + 26 = 31.
                val step = iLoop * (circleWidth + circleGap).toInt()
                if (mOrientation == 0) canvas.drawCircle(dX + step, dY, circleRadius, paint)
                else canvas.drawCircle(dX, dY + step, circleRadius, paint)
            }
        }
    }

    /**
     * A state not written by this view resets the page to 0.
     */
    public override fun onRestoreInstanceState(state: Parcelable) {
        if (state is CurrentPageSavedState) {
            super.onRestoreInstanceState(state.superState)
            mCurrentPage = state.currentPage
        } else {
            super.onRestoreInstanceState(state)
            mCurrentPage = 0
        }

        requestLayout()
    }

    public override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val savedState = CurrentPageSavedState(superState)
        savedState.currentPage = mCurrentPage
        return savedState
    }

    /**
     * Parcel layout: the superclass state, then currentPage. The private constructor must read in
     * the same order writeToParcel writes.
     */
    class CurrentPageSavedState : View.BaseSavedState {
        var currentPage: Int = 0

        private constructor(parcel: Parcel):super(parcel) {
            currentPage = parcel.readInt()
        }

        constructor(superState: Parcelable):super(superState)


        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(currentPage)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android rebuilds this state through CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<CurrentPageSavedState> {

            override fun createFromParcel(parcel: Parcel): CurrentPageSavedState {
                return CurrentPageSavedState(parcel)
            }

            override fun newArray(size: Int): Array<CurrentPageSavedState?>{
                return arrayOfNulls(size)
            }
        }
    }
}
