/*
 * Keeps named values in a private DataMap, with reads that return null for absent names.
 */
package mn.ho.system.data

class MemoryBag {
    private val dataMap = DataMap()

    fun setData(name: String, value: Any) = run {dataMap[name] = value}

    fun getString(name: String): String? = run {
        // A present value that is not a String throws a cast exception.
        return if(dataMap.containsKey(name)) dataMap[name] as String? else null
    }

    fun getData(name: String): Any? = run {
        return if(dataMap.containsKey(name)) dataMap[name] else null
    }

    fun exists(name: String): Boolean = run {
        return dataMap.containsKey(name)
    }

    fun remove(name: String) {
        if(dataMap.containsKey(name)) dataMap.remove(name)
    }

    fun count(): Int = dataMap.size

    fun clear() = run {dataMap.clear()}
}
