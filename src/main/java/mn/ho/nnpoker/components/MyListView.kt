/*
 * Declares a list view that only forwards its construction to ListView.
 */
package mn.ho.nnpoker.components

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

class MyListView(context: Context, attrs: AttributeSet) : ListView(context, attrs)
