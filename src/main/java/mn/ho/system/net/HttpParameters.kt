/*
 * A list of name/value request parameters built on ArrayList. It adds helpers that append a pair
 * from a name and a value, and that remove a pair by name.
 */
package mn.ho.system.net

import org.apache.hc.core5.http.NameValuePair
import org.apache.hc.core5.http.message.BasicNameValuePair

class HttpParameters : ArrayList<NameValuePair>() {

    override val size: Int
        get() = super.size

    override fun contains(element: NameValuePair): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: NameValuePair): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: NameValuePair): Int {
        return super.lastIndexOf(element)
    }

    fun addItem(item: NameValuePair): Boolean {
        return super.add(item)
    }

    override fun removeAt(index: Int): NameValuePair {
        return super.removeAt(index)
    }

    override fun remove(element: NameValuePair): Boolean {
        return super.remove(element)
    }

    /**
     * Stores value.toString(), or an empty string for null; add("page", 2) stores page with the
     * value "2". Returns the new pair, or null if the list rejects it.
     */
    fun add(name: String, value: Any?): NameValuePair? {
        val valueString = if (value != null) value.toString() else ""
        val nameValuePair = BasicNameValuePair(name, valueString)
        return if (super.add(nameValuePair))
            nameValuePair
        else
            null
    }

    /**
     * Removes only the first pair whose name matches and returns it; returns null when no name
     * matches.
     */
    fun remove(name: String): NameValuePair? {
        var index = -1
        for (nvp in this) {
            if (nvp.name == name) {
                index = super.indexOf(nvp)
                break
            }
        }
        return if (index > -1)
            super.removeAt(index)
        else
            null
    }
}
