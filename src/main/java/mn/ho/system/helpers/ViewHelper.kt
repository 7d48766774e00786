/*
 * Stateless Android UI utilities: they zero left margins through a view tree, build a rounded
 * shadowed background drawable from resource ids, and reach inside an appcompat SearchView by view
 * id or by private-field reflection. They also select a spinner entry by key and style a menu
 * item's TextView action view. Each acts only on the views passed in.
 */
package mn.ho.system.helpers

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import mn.ho.nnpoker.R
import mn.ho.system.data.MapEntity

object ViewHelper {

    /**
     * Walks depth first and resets only leftMargin, so top, right and bottom margins stay;
     * children whose params are not MarginLayoutParams are skipped.
     */
    fun trimChildMargins(vg: ViewGroup) {
        val _ChildCount = vg.childCount
        for (i in 0 until _ChildCount) {
            val _ChildView = vg.getChildAt(i)
            if (_ChildView is ViewGroup) {
                trimChildMargins(_ChildView)
            }
            val _LayoutParams = _ChildView.layoutParams
            if (_LayoutParams is ViewGroup.MarginLayoutParams) {
                _LayoutParams.leftMargin = 0
            }
        }
    }

    /**
     * Every Int input except shadowGravity is a resource id: cornerRadius and elevation are
     * dimensions, and the colors are color resources. For example, an elevation of 12px gives
     * ShadowSize 12 and ShadowShift 4 with padding 12,12,12,24 for BOTTOM or any gravity other
     * than CENTER and TOP. TOP gives ShadowShift -4 with padding 12,24,12,12.
     */
    fun generateBackgroundWithShadow(view: View, backgroundColor: Int, cornerRadius: Int, shadowColor: Int, elevation: Int, shadowGravity: Int): Drawable {
        val Radius = view.context.resources.getDimension(cornerRadius)
        val ShadowSize = view.context.resources.getDimension(elevation).toInt()

        val ShadowColor = ContextCompat.getColor(view.context, shadowColor) // Color of shadow
        val BackgroundColor = ContextCompat.getColor(view.context, backgroundColor) // Color of background color
        var ShadowShift = ShadowSize / 3 // Shift of shadow

        val OuterRadius = floatArrayOf(Radius, Radius, Radius, Radius, Radius, Radius, Radius, Radius)

        // Padding values for container
        var Left = ShadowSize
        var Top = ShadowSize
        var Right = ShadowSize
        var Bottom = ShadowSize * 2

        // Set padding values
        when (shadowGravity) {
            Gravity.CENTER -> {
                Top = ShadowSize
                Bottom = ShadowSize
                Left = ShadowSize
                Right = ShadowSize
                ShadowShift = 0
            }
            Gravity.BOTTOM -> {
                Top = ShadowSize
                Bottom = ShadowSize * 2
                Left = ShadowSize
                Right = ShadowSize
                ShadowShift = ShadowSize / 3
            }
            Gravity.TOP -> {
                Top = ShadowSize * 2
                Bottom = ShadowSize
                Left = ShadowSize
                Right = ShadowSize
                ShadowShift = -ShadowSize / 3
            }
        }

        val shapeDrawable = ShapeDrawable()
        shapeDrawable.setPadding(Rect(Left, Top, Right, Bottom))

        shapeDrawable.paint.color = BackgroundColor
        shapeDrawable.paint.setShadowLayer(Radius / 3, 0F, ShadowShift.toFloat(), ShadowColor)

        // The paint's shadow layer is drawn when the view renders in software, so the whole view
        // gets a software layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, shapeDrawable.paint)
        shapeDrawable.shape = RoundRectShape(OuterRadius, null, null)

        val drawable = LayerDrawable(arrayOf<Drawable>(shapeDrawable))
        // Insets are 1x at the sides and 2x at top and bottom whatever the gravity, leaving room
        // for the shadow.
        drawable.setLayerInset(0, ShadowSize, ShadowSize * 2, ShadowSize, ShadowSize * 2)

        return drawable
    }

    fun getEditTextOfSearchView(searchView: SearchView): AutoCompleteTextView {
        // Relies on the appcompat internal view id. If the view is not found, this throws.
        return searchView.findViewById<AutoCompleteTextView>(R.id.search_src_text)
    }

    fun getCloseIconOfSearchView(searchView: SearchView): ImageView {
        return searchView.findViewById<ImageView>(R.id.search_close_btn)
    }

    /**
     * Reflects on the private mCloseButton field of the support SearchView; getDeclaredField
     * throws NoSuchFieldException if it is absent. Clearing the drawable too leaves nothing to
     * draw if the button is made visible again.
     */
    fun hideCloseIconOfSearchView(searchView: SearchView) {
        val _Field = SearchView::class.java.getDeclaredField("mCloseButton")
        _Field.isAccessible = true

        val _CloseButton = _Field.get(searchView) as ImageView
        _CloseButton.visibility = View.GONE
        _CloseButton.setImageDrawable(null)
    }

    /**
     * Items must be MapEntity<Int, String> with a non-null key, or the cast or !! throws. The
     * first matching position is selected; with no match or an empty adapter the selection stays
     * as it was.
     */
    fun selectSpinnerItemByKey(spnr: Spinner, key: Int) {
        val _Adapter = spnr.adapter
        for (i in 0 until _Adapter.count) {
            val _Item = _Adapter.getItem(i) as MapEntity<Int, String>
            if (_Item.key!! == key) {
                spnr.setSelection(i)
                break
            }
        }
    }

    /**
     * The item's actionView must be a TextView, or the cast throws. The text comes from the item
     * title and the height from the toolbar's current height, which is 0 before the toolbar is
     * laid out.
     */
    fun letOptionsMenuActionView(context: Context, toolbar: Toolbar, item: MenuItem): TextView {
        val resources = context.resources
        val textView = item.actionView as TextView
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        textView.setBackgroundResource(outValue.resourceId)
        textView.text = item.title
        textView.isAllCaps = true
        textView.setPadding(AppHelper.getPx(resources, 20),
                            AppHelper.getPx(resources, 18),
                            AppHelper.getPx(resources, 20),
                            AppHelper.getPx(resources, 14));

        textView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar.height)
        return textView
    }
}
