/*
 * Gives an open, insertion-ordered map from string keys to values.
 */
package mn.ho.system.data

import java.util.LinkedHashMap

open class DataMap : LinkedHashMap<String, Any>()
