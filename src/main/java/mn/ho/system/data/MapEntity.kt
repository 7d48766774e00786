package mn.ho.system.data

/**
 * A key and value pair; toString shows the value, so adapters list it by its value.
 */
open class MapEntity<K, V>(var key: K?, var value: V?) {
    override fun toString(): String = value?.toString() ?: ""
}
