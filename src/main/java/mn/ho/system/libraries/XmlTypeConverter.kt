/*
 * Turns an XML document whose root is DataMap, matched case-insensitively, into a DataMap of
 * object lists; any other root or a null document yields null. mapFetch reads each group element's
 * GroupName and ArrayList children and creates one model object per list item by class name
 * through reflection. objectFetch then fills that object from its child elements through public
 * getters and setters. getElementValue offers plain text lookups.
 */
package mn.ho.system.libraries

import org.w3c.dom.DOMException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

import mn.ho.system.core.AppConfig
import mn.ho.system.data.DataMap
import mn.ho.system.helpers.DocHelper
import mn.ho.system.helpers.ReflectionHelper
import mn.ho.system.helpers.ResourceHelper

object XmlTypeConverter {
    var ROOT_TYPE_ENTITY = "Entity"
        private set
    var ROOT_TYPE_DATAMAP = "DataMap"
        private set

    var NODE_NAME_GROUPNAME = "GroupName"
        private set
    var NODE_NAME_ARRAYLIST = "ArrayList"
        private set

    fun fetch(doc: Document): Any? {
        // The config must have "modelPackageName", or getDataItem throws.
        return fetch(doc, AppConfig.current.getDataItem("modelPackageName"))
    }

    fun fetch(doc: Document?, modelPackageName: String): Any? {
        var obj: Any? = null
        if (doc != null) {
            val _RootElement = doc.documentElement
            val _RootTagName = _RootElement.nodeName

            if (_RootTagName.toLowerCase() == ROOT_TYPE_DATAMAP.toLowerCase()) {
                obj = mapFetch(_RootElement, modelPackageName)
            }
        }

        return obj
    }

    /**
     * For
     * <DataMap><G><GroupName>cards</GroupName><ArrayList><Card>..</Card></ArrayList></G></DataMap>,
     * the result maps cards to a list holding one Card instance.
     */
    private fun mapFetch(root: Node, modelPackageName: String) : DataMap {
        val objectMap = DataMap()

        if (root.hasChildNodes()) {
            val _ChildItems = root.childNodes
            for (i in 0 until _ChildItems.length) {
                val _ChildItem = _ChildItems.item(i)

                // Element nodes only, so whitespace text nodes are skipped.
                if (_ChildItem.nodeType == Node.ELEMENT_NODE) {
                    var _GroupName = ""
                    val _ArrayList = ArrayList<Any?>()

                    val _ChildItemChilds = _ChildItem.childNodes
                    for (j in 0 until _ChildItemChilds.length) {
                        val _ChildNode = _ChildItemChilds.item(j)

                        if (_ChildNode.nodeName == NODE_NAME_GROUPNAME) {
                            _GroupName = _ChildNode.textContent
                        }

                        if (_ChildNode.nodeName == NODE_NAME_ARRAYLIST) {
                            val _ArrayListItems = _ChildNode.childNodes
                            for (k in 0 until _ArrayListItems.length) {
                                val _ArrayListItem = _ArrayListItems.item(k)

                                if (_ArrayListItem.nodeType == Node.ELEMENT_NODE) {
                                    val _Name = _ArrayListItem.nodeName

                                    val _ClassName = ReflectionHelper.combineClassName(modelPackageName, _Name)
                                    // The element name is the simple class name inside
                                    // modelPackageName; a missing class or a missing public
                                    // no-argument constructor makes this throw, ending the whole
                                    // fetch.
                                    val objectInstance = Class.forName(_ClassName).getConstructor().newInstance()

                                    _ArrayList.add(objectFetch(_ArrayListItem, objectInstance))
                                }
                            }
                        }
                    }

                    objectMap.put(_GroupName, _ArrayList)
                }
            }
        }

        return objectMap
    }

    /**
     * A child tag such as rank maps to getRank and setRank; a missing public method throws. The
     * getter's return type picks the conversion and is also the setter's parameter type, and text
     * for other types is passed on unchanged.
     */
    private fun objectFetch(root: Node, objectInstance: Any?) : Any? {
        var _Object = objectInstance

        if (_Object != null) {
            val _ChildNodeItems = root.childNodes
            for (m in 0 until _ChildNodeItems.length) {
                val _ChildNode = _ChildNodeItems.item(m)
                if (_ChildNode.nodeType == Node.ELEMENT_NODE) {
                    val _TagName = _ChildNode.nodeName
                    val _InnerXml = DocHelper.getInnerXmlStringFromNode(_ChildNode)
                    var _TagValue: Any? = _InnerXml

                    // Capitalise the tag name to build the getter/setter names
                    val _TagNameFirstCapital = StringBuilder()
                            .append(_TagName.substring(0, 1).toUpperCase())
                            .append(_TagName.substring(1)).toString()

                    val _Method = _Object.javaClass.getMethod("get$_TagNameFirstCapital")
                    val _MethodReturnType = _Method.returnType

                    // Blank text gives false; otherwise toBoolean is true only for true in any
                    // letter case.
                    if (_MethodReturnType == Boolean::class.javaPrimitiveType) {
                        if (_InnerXml!!.trim { it <= ' ' }.isEmpty()) {
                            _TagValue = false
                        } else {
                            _TagValue = _InnerXml.toBoolean()
                        }
                    } else if (_MethodReturnType == Int::class.javaPrimitiveType) {
                        // @drawable/ace splits into type drawable and name ace for a resource id
                        // lookup; blank text gives 0, and other text must parse as an integer or
                        // toInt throws.
                        if (_InnerXml!!.startsWith("@")) {
                            val _ResourceType = _InnerXml.substring(1, _InnerXml.indexOf("/"))
                            val _ResourceValue = _InnerXml.substring(_InnerXml.indexOf("/") + 1)

                            _TagValue = ResourceHelper.getResourceId(_ResourceValue, _ResourceType)
                        } else {
                            if (_InnerXml.trim { it <= ' ' }.isEmpty()) {
                                _TagValue = 0
                            } else {
                                _TagValue = _InnerXml.toInt()
                            }
                        }
                    } else if (_MethodReturnType == String::class.java) {
                        val value = _InnerXml!!
                        // Only the part after the slash is used, so @string/title looks up title;
                        // text not starting with @ stays as is.
                        if (value.startsWith("@")) {
                            _TagValue = ResourceHelper.getString(value.substring(value.indexOf("/") + 1))
                        }
                    }

                    val _SetMethod = _Object.javaClass.getMethod("set$_TagNameFirstCapital", _MethodReturnType)
                    _SetMethod.invoke(_Object, _TagValue)
                }
            }
        }

        return _Object
    }

    /**
     * Takes the first descendant with tagName in document order; with none, item(0) is null and
     * the result is empty.
     */
    fun getElementValue(element: Element, tagName: String) : String {
        return getElementValue(element.getElementsByTagName(tagName).item(0))
    }

    /**
     * Returns the first direct text or CDATA child, trimmed, skipping element children. When <a>
     * begins with a newline before <b/>x, that whitespace node is found first and the result is
     * empty. No such child, or a DOMException, also gives an empty string.
     */
    fun getElementValue(node: Node?) : String {
        try {
            if (node != null && node.hasChildNodes()) {
                var child = node.firstChild
                while (child != null) {
                    if (child.nodeType == Node.TEXT_NODE || child.nodeType == Node.CDATA_SECTION_NODE) {
                        return child.nodeValue.trim { it <= ' ' }
                    }

                    child = child.nextSibling
                }
            }
        } catch (ex: DOMException) {
            // ignored, falls back to an empty value
        }

        return ""
    }
}
