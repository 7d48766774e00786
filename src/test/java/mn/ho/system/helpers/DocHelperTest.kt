/*
 * Parses an XML string, serialises it both as inner XML and as a full document, parses that
 * document again from a stream, and then parses the config from an XML resource.
 */
package mn.ho.system.helpers

import mn.ho.nnpoker.App
import mn.ho.nnpoker.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocHelperTest {
    @Test
    fun parsesAndSerialisesDocuments() {
        // The CDATA section holds markup that must come out as text.
        val doc = DocHelper.parseDocumentFromString("<r><a x=\"1\">Tom & Jerry</a><b><![CDATA[<i>]]></b></r>")
        assertEquals("Tom & Jerry", doc.getElementsByTagName("a").item(0).textContent)
        // The inner XML puts a space after each tag name and another before each attribute, writes
        // text without escaping, and emits the CDATA content raw.
        assertEquals("<a  x=\"1\">Tom & Jerry</a><b ><i></b>", DocHelper.getInnerXmlStringFromNode(doc.documentElement))

        val xml = DocHelper.getXmlStringFromDocument(doc)!!
        // The full document starts with a UTF-8 XML declaration; the string itself is the failure
        // message.
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""))
        val again = DocHelper.parseDocumentFromRawStream(xml.byteInputStream())
        val a = again.getElementsByTagName("a").item(0)
        // The round trip keeps both the escaped text and the attribute.
        assertEquals("Tom & Jerry" to "1", a.textContent to a.attributes.getNamedItem("x").nodeValue)

        // The config resource has a config root and the development host seen by the other tests.
        val config = DocHelper.parseDocumentByXmlResourceId(App.resource, R.xml.app_config)
        assertEquals("config", config.documentElement.nodeName)
        assertEquals("localhost:8443", config.getElementsByTagName("development-host").item(0).textContent)
    }
}
