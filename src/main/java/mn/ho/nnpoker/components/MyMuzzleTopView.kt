/*
 * Draws a border along the bottom edge of a plain View with a filled triangular notch rising from
 * it to the top edge, mirroring the bottom variant. Colours, stroke width and corner inset come
 * from XML once. The setters move or hide the notch and invalidate, and onDraw derives the
 * geometry from the current size.
 */
package mn.ho.nnpoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import mn.ho.nnpoker.R

/**
 * A plain View calls onDraw by default, so no setWillNotDraw call is needed here.
 */
class MyMuzzleTopView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    internal var paint = Paint()

    private var mStartX: Float = 0f // center point
    private val muzzleRadius: Float
    private var muzzleShow: Boolean = false
    private val muzzleFillColor: Int
    private var mPercentX: Int
    private val mStrokeWidth: Float
    private val mStrokeColor: Int

    init {
        var typedArray = context.obtainStyledAttributes(attrs, R.styleable.MuzzleStyleable, 0, 0)
        mStartX = typedArray.getDimension(R.styleable.MuzzleStyleable_muzzleStartX, 10f)
        muzzleRadius = typedArray.getDimension(R.styleable.MuzzleStyleable_muzzleRadius, 0f)
        muzzleShow = typedArray.getBoolean(R.styleable.MuzzleStyleable_muzzleShow, true)
        muzzleFillColor = typedArray.getColor(R.styleable.MuzzleStyleable_muzzleFillColor, Color.YELLOW)
        mPercentX = typedArray.getInt(R.styleable.MuzzleStyleable_muzzlePercentX, 0)

        typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextStyleable, 0, 0)
        mStrokeWidth = typedArray.getDimension(R.styleable.StrokeTextStyleable_strokeWidth, 1f)
        mStrokeColor = typedArray.getColor(R.styleable.StrokeTextStyleable_strokeColor, Color.WHITE)
    }

    fun setStartX(startx: Float?) {
        // A null argument throws a NullPointerException through the !! operator.
        mStartX = startx!!
        invalidate()
    }

    fun setPercentX(percentx: Int?) {
        mPercentX = percentx!!
        invalidate()
    }

    fun setMuzzleShow(show: Boolean) {
        muzzleShow = show
        invalidate()
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var startX = mStartX
        if (mPercentX in 1..99) {
            // A width of 300 and mPercentX 50 give 300 / 2 = 150, the horizontal centre.
            startX = width / (100f / mPercentX)
        }
        // The half-base is five sixths of the height; a 30 px tall view gives a 50 px half-base.
        val offsetx = height / 2f + height / 3f
        // The base sits one stroke width above the bottom so its outline is not clipped.
        val starty = (height - mStrokeWidth)

        if (muzzleShow) {
            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = muzzleFillColor
            paint.strokeWidth = mStrokeWidth
            val path = Path()
            path.moveTo(startX - offsetx, starty)
            path.lineTo(startX, 0f)
            path.lineTo(startX + offsetx, starty)
            path.lineTo(startX - offsetx, starty)
            path.close()
            // The fill is drawn before the outline so the stroke lines sit on top of it.
            canvas.drawPath(path, paint)

            paint.flags = Paint.ANTI_ALIAS_FLAG
            paint.style = Paint.Style.STROKE
            paint.color = mStrokeColor
            paint.strokeWidth = mStrokeWidth

            // The border runs from muzzleRadius in from each side to the notch's base corners.
            canvas.drawLine(muzzleRadius, starty, startX - offsetx, starty, paint)
            canvas.drawLine(startX + offsetx, starty, width - muzzleRadius, starty, paint)

            canvas.drawLine(startX - offsetx, starty, startX, 0f, paint)
            canvas.drawLine(startX, 0f, startX + offsetx, starty, paint)
        } else {
            // The shared paint is used unchanged: an earlier muzzle draw's settings, or Paint
            // defaults.
            canvas.drawLine(0f, starty, width.toFloat(), starty, paint)
        }
    }


}
