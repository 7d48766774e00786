/*
 * Feeds room records from JSON into a list, one row per room. addItems appends the objects of a
 * JSONArray and refreshes the list. getView reuses row views through a holder kept in the view
 * tag, and the holder fills its text fields from the record's keys. Two optional listeners receive
 * the row's current JSON object when the row or its info icon is tapped. clearItems empties the
 * list without refreshing it, so a following addItems call is what redraws.
 */
package mn.ho.nnpoker.activities.Rooms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import mn.ho.nnpoker.R
import mn.ho.system.core.OnFireEventListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Row layout id is kept and inflated for every new row, so it must contain the views the holder
 * looks up.
 */
class RoomListAdapter(mContext: Context, mItemResId: Int) : BaseAdapter() {
    private val itemList = ArrayList<JSONObject>()
    private val itemResId = mItemResId
    /**
     * Read at click time, not at bind time, so a listener set after rows exist still receives
     * their clicks.
     */
    private var onItemClicked: OnFireEventListener? = null
    private var onInfoClicked: OnFireEventListener? = null
    internal var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(mContext)
    }

    fun setOnItemClicked(onItemClicked: OnFireEventListener) {
        this.onItemClicked = onItemClicked
    }

    fun setOnInfoClicked(onInfoClicked: OnFireEventListener) {
        this.onInfoClicked = onInfoClicked
    }

    /**
     * No notifyDataSetChanged here; the list keeps showing old rows until addItems or another
     * notify runs.
     */
    fun clearItems() {
        itemList.clear()
    }

    fun addItems(list: JSONArray){
        // The 1-based range with i-1 visits indices 0 to length-1; an empty array gives the empty
        // range 1..0, adds nothing, and still notifies.
        for (i in 1.rangeTo(list.length())){
            val item = list.getJSONObject(i-1)
            itemList.add(item)
        }
        notifyDataSetChanged()
    }
    override fun getCount(): Int{
        return itemList.count()
    }
    override fun getItem(position: Int): JSONObject{
        return itemList[position]
    }

    /**
     * The id is just the position, so ids shift whenever items are cleared or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View{
        var view = convertView
        val holder: ListviewItemHolder
        if (view == null){
            // Inflated with a null parent, so the layout_ attributes on the item layout's root are
            // not applied.
            view = inflater.inflate(itemResId, null)
            holder = ListviewItemHolder(view)
            view?.tag = holder
        }else{
            // A recycled row keeps its holder and click listeners; updateItem swaps holder.data so
            // those listeners report the newly bound record.
            holder = view.tag as ListviewItemHolder
        }
        holder.updateItem(getItem(position), position)
        return view!!
    }

    /**
     * Binds one row view; lookups and listeners are set once per inflated view, and only data and
     * index change when the row is reused.
     */
    inner class ListviewItemHolder(view: View){
        internal var data: JSONObject? = null
        internal var index = -1
        internal var indexView: TextView? = null
        internal var nameView: TextView? = null
        internal var roomInfoView: TextView? = null
        internal var roomFillView: TextView? = null
        internal var moreInfoButton: ImageView? = null
        init{
            indexView = view.findViewById(R.id.tvIndex)
            nameView = view.findViewById(R.id.tvName)
            roomInfoView = view.findViewById(R.id.tvRoomInfo)
            roomFillView = view.findViewById(R.id.tvRoomFill)
            // info button clicked
            moreInfoButton = view.findViewById(R.id.ivMoreInfoButton)
            moreInfoButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (onInfoClicked != null)
                        onInfoClicked?.onFire(v, data)
                }
            })
            // view clicked
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (onItemClicked != null)
                        onItemClicked?.onFire(v, data)
                }
            })
        }
        fun updateItem(item: JSONObject, position: Int){
            data = item
            index = position
            // getString throws JSONException when a key is missing, so every record needs all six
            // keys.
            val _name = data!!.getString("name")
            val _small_blind = data!!.getString("small_blind")
            val _big_blind = data!!.getString("big_blind")
            val _required_balance = data!!.getString("required_balance")
            val _fillup = data!!.getString("fillup")
            val _capacity = data!!.getString("capacity")

            // For example, blinds "50" and "100" with required balance "2000" show as "50 / 100 /
            // 2000".
            val _roomInfo = "$_small_blind / $_big_blind / $_required_balance"
            val _roomFill = "$_fillup / $_capacity"

            // Shown 1-based: position 0 displays "1".
            indexView?.text = (index + 1).toString()
            nameView?.text = _name
            roomInfoView?.text = _roomInfo
            roomFillView?.text = _roomFill
        }
    }

}
