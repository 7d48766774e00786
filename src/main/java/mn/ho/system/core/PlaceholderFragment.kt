/*
 * Inflates one screen section picked by an integer key kept in the fragment's arguments, looking
 * up its layout in the shared LayoutsMap and an optional handler in PerformsMap. Both maps must be
 * filled before a view is created; the handler's doStart runs after the view exists and doStop
 * runs on destroy.
 */
package mn.ho.system.core

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.LinkedHashMap

import mn.ho.system.data.MapEntity

class PlaceholderFragment : Fragment(), FragmentInterface {

    companion object {
        fun newInstance(fragmentsKey: Int): PlaceholderFragment {
            val f: PlaceholderFragment = PlaceholderFragment()
            val bundle = Bundle()
            bundle.putInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY, fragmentsKey)
            f.arguments = bundle
            return f
        }

        var LayoutsMap: LinkedHashMap<Int, MapEntity<String, Int>>? = null
        var PerformsMap: LinkedHashMap<Int, PerformInterface>? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val sectionNumber = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)
        val item = LayoutsMap!![sectionNumber]
        // The map entry's value is the layout resource id; a missing key or a null value throws.
        val layout = item!!.value!!
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sectionNumber = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)

        // A key with no handler is skipped.
        PerformsMap!![sectionNumber]?.run {
            doStart(context, view, savedInstanceState)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val sectionNumber = arguments?.getInt(ArgumentPassKeys.ARG_FRAGMENTS_KEY)

        PerformsMap!![sectionNumber]?.run {
            doStop(null)
        }
    }
}
