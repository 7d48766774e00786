/*
 * Draws a text view's text twice to outline it, first stroked in the XML stroke colour, then
 * filled in the view's own text colours on top.
 */
package mn.ho.nnpoker.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.AppCompatTextView
import android.text.TextPaint
import android.util.AttributeSet
import mn.ho.nnpoker.R

class MyStrokeTextView(context: Context, attrs: AttributeSet) :
    AppCompatTextView(context, attrs) {
    internal var paint = TextPaint()

    private val strokeMiter:Float
    private val strokeWidth:Float
    private val strokeColor: Int

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeTextStyleable,0,0)
        strokeMiter = typedArray.getDimension(R.styleable.StrokeTextStyleable_strokeMiter,10f)
        strokeWidth = typedArray.getDimension(R.styleable.StrokeTextStyleable_strokeWidth,10f)
        strokeColor = typedArray.getColor(R.styleable.StrokeTextStyleable_strokeColor, Color.BLACK)
    }

    override fun onDraw(canvas: Canvas) {
        // The whole colour state list is kept, so the fill pass restores the colour for every
        // state.
        val textColor = this.textColors
        paint = this.getPaint()
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = strokeMiter
        // The stroke is centred on the glyph edges, so the fill pass covers its inner half and
        // leaves half the width showing outside.
        paint.strokeWidth = strokeWidth

        this.setTextColor(strokeColor)
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        this.setTextColor(textColor)
        super.onDraw(canvas)
    }

}
