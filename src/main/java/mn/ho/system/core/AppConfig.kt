/*
 * Loads an XML configuration resource into a two-level map and answers lookups from it through the
 * shared current instance. init must run first: it stores the Application and its Resources in
 * companion fields, then turns each top-level element into either a plain string or a section map
 * of child names to text. The typed getters read the api, url, controller, data or storage section
 * and throw when an entry is missing. getItemFrom and getItem return null instead.
 */
package mn.ho.system.core

import android.app.Application
import android.content.res.Resources

import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger

import javax.xml.parsers.ParserConfigurationException

import mn.ho.system.data.DataMap
import mn.ho.system.helpers.DocHelper

import org.w3c.dom.Node
import org.xml.sax.SAXException

class AppConfig {
    companion object {
        val API_RUNAT_DEV = "development"
        val API_RUNAT_PRO = "production"

        val SECTION_API_RUNAT = "runat"
        val SECTION_API = "api"
        val SECTION_URL = "url"
        val SECTION_CONTROLLER = "controller"
        val SECTION_DATA = "data"
        val SECTION_STORAGE = "storage"

        /**
         * True only when the runat entry inside the api section equals development; a missing
         * entry or any other value gives false.
         */
        val isApiRunatDevMode: Boolean
            get() {
                return API_RUNAT_DEV == current.getItemFrom(SECTION_API_RUNAT, SECTION_API)
            }

        val current = AppConfig()

        var application: Application? = null
        var resources: Resources? = null
    }

    private val configs = DataMap()

    fun init(xmlAppConfigId: Int, app: Application) {
        AppConfig.application = app
        AppConfig.resources = app.resources

        // Clearing first means a repeated init replaces earlier entries instead of merging them; a
        // parse failure is only logged and leaves the map empty.
        configs.clear()
        try {
            val doc = DocHelper.parseDocumentByXmlResourceId(app.resources, xmlAppConfigId)
            val cnodes = doc.documentElement.childNodes
            for (i in 0 until cnodes.length) {
                val cnode = cnodes.item(i)
                // element nodes only; a single text child means a plain value, otherwise a section
                if (cnode.nodeType == Node.ELEMENT_NODE) {
                    if (cnode.childNodes.length == 1 && cnode.firstChild.nodeType == Node.TEXT_NODE) {
                        configs.put(cnode.nodeName, cnode.textContent)
                    } else {
                        // Only direct element children are kept, each keyed by its name with its
                        // full text content, so deeper nesting collapses into that text.
                        val subs = DataMap()
                        val snodes = cnode.childNodes
                        for (j in 0 until snodes.length) {
                            val snode = snodes.item(j)
                            if (snode.nodeType == Node.ELEMENT_NODE)
                                subs.put(snode.nodeName, snode.textContent)
                        }
                        configs.put(cnode.nodeName, subs)
                    }
                }
            }
        } catch (ex: ParserConfigurationException) {
            Logger.getLogger(AppConfig::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: IOException) {
            Logger.getLogger(AppConfig::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: SAXException) {
            Logger.getLogger(AppConfig::class.java.name).log(Level.SEVERE, null, ex)
        }

    }

    /**
     * Two lookups in the api section: runat picks the mode, then mode-name is read; with runat
     * development and name login, it reads development-login.
     */
    fun getApiItem(name: String): String {
        var item = getItemFrom(SECTION_API_RUNAT, SECTION_API)
        item = getItemFrom(item + "-" + name, SECTION_API)
        return item!!
    }

    fun getUrlItem(name: String): String {
        val item = getItemFrom(name, SECTION_URL)
        // Drops one trailing slash, so a value ending in api/ comes back ending in api; a missing
        // entry throws.
        return if (item != null && item.endsWith("/")) item.substring(0, item.length - 1) else item!!
    }

    fun getControllerItem(name: String): String {
        return getItemFrom(name, SECTION_CONTROLLER)!!
    }

    fun getDataItem(name: String): String {
        return getItemFrom(name, SECTION_DATA)!!
    }

    fun getStorageItem(name: String): String {
        return getItemFrom(name, SECTION_STORAGE)!!
    }

    fun getItemFrom(name: String, section: String): String? {
        if (configs.containsKey(section)) {
            // The section must have been stored by init as a sub-map; a top-level entry that holds
            // plain text will not cast.
            val sectionMap = configs[section] as Map<String, String>
            if (sectionMap.containsKey(name))
                return sectionMap[name]
        }
        return null
    }

    fun getItem(name: String): String? {
        if (configs.containsKey(name)) {
            // Gives a plain entry's text, or the string form of the stored map for a section.
            return configs[name].toString()
        }
        return null
    }
}
