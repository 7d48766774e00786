/*
 * Keeps a recent-search list as a JSON array string in App.storage, under a key name read from
 * AppConfig. getStarted reads that list and wraps each entry in SearchMemoryItemModel; when
 * nothing is stored, it first seeds and commits defaults from a string-array resource. afterSearch
 * rewrites the stored array with the latest query at index 0, but only when an array already
 * exists, which getStarted ensures.
 */
package mn.ho.system.libraries.SearchMemory

import android.content.Context

import java.util.Locale

import mn.ho.nnpoker.App
import mn.ho.system.constants.ConstVariables
import mn.ho.system.core.AppConfig
import mn.ho.system.helpers.ResourceHelper

import org.json.JSONArray

object SearchMemoryEngine {
    fun getStarted(context: Context): ArrayList<SearchMemoryItemModel> {
        val list = ArrayList<SearchMemoryItemModel>()
        val name = AppConfig.current.getStorageItem("searchMemoryList")
        // The run block executes only when no array is stored, so the defaults are written once
        // and then returned.
        val arr = App.storage.getJSONArray(name) ?: run {
            val defarray = JSONArray()
            val resName = ResourceHelper.getResourceId("sysarr_default_search_list", "array")
            for (s in context.resources.getStringArray(resName)) {
                defarray.put(s)
            }
            App.storage
                .editor()
                .putString(name, defarray.toString())
                .commit()
            defarray
        }
        if (null != arr) for (i in 0..arr.length() - 1) {
            list.add(SearchMemoryItemModel(arr.getString(i)))
        }
        return list
    }

    // Moves the query (or its stored entry) to the front of the list; scanning
    // stops at the first non-matching entry past the limit.
    fun afterSearch(q: String) {
        val query = q.lowercase(Locale.getDefault())
        // A blank query leaves the stored list untouched.
        if (query == ConstVariables.STR_EMPTY) return
        val name = AppConfig.current.getStorageItem("searchMemoryList")
        val arr = App.storage.getJSONArray(name)
        // Throws NumberFormatException if the stored limit is not numeric.
        val limit = AppConfig.current.getStorageItem("searchMemoryListLimit").toInt()
        val newArr = JSONArray()
        // Reserves slot 0 for the query, so other entries append after it. With limit 3, [a,b,c,d]
        // and query "c" gives [c,a,b]; query "d" is never reached and gives [d,a,b].
        newArr.put(0, "")
        if (null != arr) {
            var hasLastSearch = -1
            for (i in 0..arr.length() - 1) {
                val itm = arr.getString(i)
                if (itm.lowercase(Locale.getDefault()) == query) {
                    hasLastSearch = i
                    // A matching entry keeps its stored casing.
                    newArr.put(0, itm)
                } else {
                    // Slot 0 counts: with limit 3 and no match, entries 0 and 1 are kept, so the
                    // list holds 3 items.
                    if (newArr.length() >= limit) break
                    newArr.put(itm)
                }
            }
            // With no match, the query is stored as typed, not lowercased.
            if (hasLastSearch == -1) newArr.put(0, q)
            App.storage
                .editor()
                .putString(name, newArr.toString())
                .commit()
        }
    }
}
