/*
 * An ImageView that draws a countdown ring over its image. start runs a linear animation from 0 to
 * 100 over the given seconds, and each frame turns progress into a sweep angle and redraws. onDraw
 * paints a full disc into an offscreen bitmap, colored by how far the sweep has gone, then clears
 * the swept wedge and the inner oval so only the remaining ring is left, and copies that bitmap
 * over the image. The bitmap and bounds are made in onSizeChanged, so the ring needs a layout pass
 * before it can draw. stop only clears the timing flag and redraws.
 */
package mn.ho.nnpoker.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import java.util.concurrent.TimeUnit

import mn.ho.nnpoker.R
import mn.ho.nnpoker.activities.GameHelper
import mn.ho.nnpoker.libraries.GameBot

class MyImageView : ImageView {

    private var strokeMiter: Float
    private var strokeWidth: Float
    private var strokeColor: Int
    /**
     * Set the first time the yellow phase is drawn on the user's own seat, so the beep plays once
     * per start.
     */
    private var able = false

    var mCircleOuterBounds: RectF? = null
    var mCircleInnerBounds: RectF? = null
    /**
     * Runs from 0 to 360 as the animation goes from 0 to 100.
     */
    var mCircleSweepAngle: Float = 0f

    private var mCirclePaint: TextPaint? = null
    private var mYellowPaint: TextPaint? = null
    private var mRedPaint: TextPaint? = null
    private var mEraserPaint: TextPaint? = null

    private var mBitmap: Bitmap? = null
    private var mCanvas: Canvas? = null
    private var mAnimator: ValueAnimator? = null

    private var isTiming = false
    private var _isMyseat = false

    var _Bot = GameBot()

    constructor(context: Context) : super(context) {
        // The fields have no initializer, so each constructor assigns them; init then overwrites
        // them from the styled attributes.
        strokeWidth = 10f
        strokeColor = 0x1
        strokeMiter = 10f
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        strokeWidth = 10f
        strokeColor = 0x1
        strokeMiter = 10f
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        strokeWidth = 10f
        strokeColor = 0x1
        strokeMiter = 10f
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // With null attrs the defaults apply: 10f for miter and width, and black for color.
        val array = context.theme.obtainStyledAttributes(
                attrs, R.styleable.StrokeTextStyleable, 0, 0)
        strokeMiter = array.getDimension(R.styleable.StrokeTextStyleable_strokeMiter, 10f)
        strokeWidth = array.getDimension(R.styleable.StrokeTextStyleable_strokeWidth, 10f)
        strokeColor = array.getColor(R.styleable.StrokeTextStyleable_strokeColor, Color.BLACK)
        array.recycle()

        mCirclePaint = TextPaint()
        mCirclePaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mCirclePaint!!.color = Color.GREEN

        mYellowPaint = TextPaint()
        mYellowPaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mYellowPaint!!.color = Color.YELLOW

        mRedPaint = TextPaint()
        mRedPaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mRedPaint!!.color = Color.RED

        mEraserPaint = TextPaint()
        mEraserPaint!!.flags = Paint.ANTI_ALIAS_FLAG
        mEraserPaint!!.color = Color.TRANSPARENT
        // CLEAR mode makes anything drawn with this paint wipe pixels to transparent, which
        // punches out the wedge and the center.
        mEraserPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The bitmap is only replaced on a real size change, so an unchanged size keeps the
        // current one.
        if (w != oldw || h != oldh) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            if (mBitmap != null) {
                mBitmap!!.eraseColor(Color.TRANSPARENT)
                mCanvas = Canvas(mBitmap!!)
            }
        }

        updateBounds()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    private fun updateBounds() {
        // Inner oval is inset by strokeWidth at the sides, by half of it at the top and by one and
        // a half times it at the bottom; a 100x100 view with width 10 gives (10, 5, 90, 85).
        val half = strokeWidth

        mCircleOuterBounds = RectF(0F, 0F, width.toFloat(), height.toFloat())
        if (mCircleOuterBounds != null) {
            mCircleInnerBounds = RectF(
                    mCircleOuterBounds!!.left + half,
                    mCircleOuterBounds!!.top + half/2,
                    mCircleOuterBounds!!.right - half,
                    mCircleOuterBounds!!.bottom - half - half/2)
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is overlaid before the first animation frame or after stop.
        if (isTiming && mCircleSweepAngle > 0) {
            if (mCanvas != null) {
                mCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Green below 180 degrees, yellow between 180 and 300, red from there on; an angle
                // of exactly 180 takes the red branch. With 20 seconds, yellow starts after 10 s
                // and red after about 16.7 s.
                if (mCircleSweepAngle < 180) {
                    mCanvas!!.drawArc(mCircleOuterBounds, 270f, 360f, true, mCirclePaint)
                } else if (mCircleSweepAngle < 300 && mCircleSweepAngle > 180){
                    mCanvas!!.drawArc(mCircleOuterBounds, 270f, 360f, true, mYellowPaint)
                    if (!able && _isMyseat) {
                        able = true
                        GameHelper.playSoundOnceWithVolume("beep.wav")
                    }
                } else {
                    mCanvas!!.drawArc(mCircleOuterBounds, 270f, 360f, true, mRedPaint)
                }
                // Clears clockwise from the top (270 degrees) by the sweep angle, so the visible
                // ring shrinks as time passes.
                mCanvas!!.drawArc(mCircleOuterBounds, 270f, mCircleSweepAngle, true, mEraserPaint)
                mCanvas!!.drawOval(mCircleInnerBounds, mEraserPaint) // Inner circle
            }
            canvas.drawBitmap(mBitmap, 0f, 0f, null)
        }
    }

    fun start(secs: Long, isMyseat: Boolean) {
        isTiming = true
        able = false
        _isMyseat = isMyseat
        // Cancels any running countdown so two animators do not both drive the sweep angle.
        mAnimator?.cancel()
        val animator = ValueAnimator.ofFloat(0F, 100F).apply {
            // For example, 15 seconds runs for 15000 ms.
            duration = TimeUnit.SECONDS.toMillis(secs)
            interpolator = LinearInterpolator()
            addUpdateListener { valueAnimator -> drawProgress(valueAnimator.animatedValue as Float) }
        }
        animator.start()
        mAnimator = animator
    }

    fun stop() {
        // The animator keeps updating the angle until it ends or start cancels it; only the
        // drawing is hidden.
        isTiming = false
        invalidate()
    }

    private fun drawProgress(progress: Float) {
        // Progress 50 gives 180 degrees, and 100 gives a full 360.
        mCircleSweepAngle = 360 * progress / 100.0f
        invalidate()
    }
}
