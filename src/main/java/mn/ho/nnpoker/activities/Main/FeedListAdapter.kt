/*
 * Backs a list view with JSON feed entries that the owner appends from a JSONArray. Each row is
 * inflated once from the layout resource passed to the constructor, then reused through a holder
 * kept in the view's tag. The holder fills in the row number, the title and the HTML-rendered
 * content. Its click listeners pass the row's current JSON object to whichever info or item
 * listener the owner has set. The listeners read the holder's data at click time, so a recycled
 * row always reports the item it is showing now.
 */
package mn.ho.nnpoker.activities.Main

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import mn.ho.nnpoker.R
import mn.ho.system.core.OnFireEventListener
import mn.ho.system.helpers.AppHelper

import org.json.JSONArray
import org.json.JSONObject

class FeedListAdapter (mContext: Context, mItemResId: Int): BaseAdapter() {
    /**
     * Backing store in display order: position n maps to itemList[n].
     */
    private val itemList = ArrayList<JSONObject>()
    internal var inflater: LayoutInflater = LayoutInflater.from(mContext)
    private val itemResId = mItemResId

    /**
     * Does not call notifyDataSetChanged, so the view only updates when addItems runs next, as
     * refreshList does.
     */
    fun clearItems() { itemList.clear() }

    fun addItems(list: JSONArray) {
        // The range is 1-based and the read is 0-based. For a length of 3, x takes 1, 2 and 3 and
        // reads indices 0, 1 and 2. An empty array gives the empty range 1..0, which adds nothing
        // but still notifies. getJSONObject throws if an element is not an object.
        for (x in 1..list.length()) {
            itemList.add(list.getJSONObject(x-1))
        }
        notifyDataSetChanged()
    }

    private var onInfoClicked: OnFireEventListener? = null
    fun setOnInfoClicked (value: OnFireEventListener){this.onInfoClicked = value}

    private var onItemClicked: OnFireEventListener? = null
    fun setOnItemClicked (value: OnFireEventListener){this.onItemClicked = value}

    override fun getCount(): Int {return itemList.size }

    override fun getItem(position: Int): JSONObject {return itemList[position] }

    /**
     * The id is just the position, so it does not follow an item across clearItems and addItems.
     */
    override fun getItemId(position: Int): Long {return position.toLong() }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ListviewItemHolder

        // A null convertView means no view can be recycled, so a new row and holder are built.
        // Otherwise the holder stored earlier in the tag is reused.
        if (convertView == null) {
            view = inflater.inflate(itemResId, null)
            holder = ListviewItemHolder(view!!)
            view.setTag(holder)
        } else {
            holder = convertView.tag as ListviewItemHolder
        }

        holder.updateItem(getItem(position), position)
        return view!!
    }


    /**
     * Caches the row's child views and the item it currently shows. The listeners are attached
     * once in init and work from data rather than from a captured item.
     */
    internal inner class ListviewItemHolder(view: View) {
        internal var data: JSONObject? = null
        /**
         * Stays -1 until updateItem first binds a position.
         */
        internal var index = -1

        internal var indexView: TextView? = null
        internal var titleView: TextView? = null
        internal var contentView: TextView? = null
        internal var moreButton: ImageView? = null

        init {
            indexView = view.findViewById<TextView>(R.id.tvIndex)
            titleView = view.findViewById<TextView>(R.id.tvTitle)
            contentView = view.findViewById<TextView>(R.id.tvContent)
            moreButton = view.findViewById<ImageView>(R.id.ivMoreButton)

            moreButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onInfoClicked != null) onInfoClicked?.onFire(view, data)
                }
            })

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (onItemClicked != null) onItemClicked?.onFire(view, data)
                }
            })
        }

        fun updateItem(item: JSONObject, position: Int) {
            data = item
            index = position

            // getString throws JSONException when a key is missing, so every item needs title,
            // content and modifieddate.
            val title = data!!.getString("title")
            val content = data!!.getString("content")
            val modifieddate = data!!.getString("modifieddate")

            val dateTime = AppHelper.cleanJsonDate(modifieddate)

            // The label is 1-based: position 0 shows "1".
            if (indexView != null) indexView?.text = (index + 1).toString()
            if (titleView != null) titleView?.text = title

            // FROM_HTML_MODE_LEGACY needs API 24. Both branches set the styled result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val result = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                if (contentView != null) contentView?.text = result
            } else
            {
                if (contentView != null) contentView?.text = Html.fromHtml(content)
            }

        }
    }
}
