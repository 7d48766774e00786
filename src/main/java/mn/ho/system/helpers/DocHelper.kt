/*
 * Builds DOM documents from XML strings, input streams, raw resources and compiled XML resources,
 * and turns documents or node children back into markup text. All parsing goes through
 * newDocumentBuilder, and a new factory is made on every call, so nothing is shared between calls.
 * A compiled XML resource is handled in stages: its pull events are rewritten as markup by
 * getXmlStringFromParser, and that text is then passed to parseDocumentFromString, which escapes
 * ampersands before parsing. The parse methods let their exceptions propagate. The serializing and
 * pull-reading methods log their failures and return null.
 */
package mn.ho.system.helpers

import android.content.res.Resources
import android.content.res.XmlResourceParser

import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties
import java.util.logging.Level
import java.util.logging.Logger

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathFactory

import org.w3c.dom.Document
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object DocHelper {
    /**
     * Coalescing makes the parser turn CDATA sections into text and join them with the text next
     * to them. As a result, documents parsed here hold plain text nodes where the source had
     * CDATA.
     */
    @Throws(ParserConfigurationException::class)
    fun newDocumentBuilder(): DocumentBuilder {
        val documentBuilderFactory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        documentBuilderFactory.setCoalescing(true)
        return documentBuilderFactory.newDocumentBuilder()
    }

    /**
     * Each call returns a new XPath object, so one caller's variables or namespace settings never
     * reach another caller.
     */
    fun newInstanceXPath(): XPath {
        val xPathFactory: XPathFactory = XPathFactory.newInstance()
        return xPathFactory.newXPath()
    }

    @Throws(ParserConfigurationException::class)
    fun newInstanceDocument(): Document {
        return newDocumentBuilder().newDocument()
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentFromString(xmlString: String): Document {
        // Every "&" is escaped, including ones that already begin an entity. So "a&b" parses to
        // the text "a&b", while "&lt;" parses to the literal "&lt;".
        val validXmlString: String = xmlString.replace("&".toRegex(), "&amp;")
        val stringReader = StringReader(validXmlString)
        val inputSource = InputSource(stringReader)
        return newDocumentBuilder().parse(inputSource)
    }

    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentFromRawStream(xmlStream: InputStream): Document {
        return newDocumentBuilder().parse(xmlStream)
    }

    /**
     * The use block closes the raw stream whether parsing succeeds or throws.
     */
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentByRawResourceId(resource: Resources, resourceId: Int): Document {
        val stream: InputStream = resource.openRawResource(resourceId)
        return stream.use { parseDocumentFromRawStream(it) }
    }

    /**
     * The resource is read through its pull parser, rebuilt as text, and only then parsed as a
     * document. The parser is closed once the text has been built, before parsing starts.
     */
    @Throws(ParserConfigurationException::class, SAXException::class, IOException::class)
    fun parseDocumentByXmlResourceId(resource: Resources, resourceId: Int): Document {
        val parser: XmlResourceParser = resource.getXml(resourceId)
        val xmlString: String = getXmlStringFromParser(parser).also { parser.close() }
                ?: throw NullPointerException()
        return parseDocumentFromString(xmlString)
    }

    /**
     * Serializes the whole document with indentation and an XML 1.0 declaration. The result is a
     * Java String, so the UTF-8 setting only changes the encoding named in the declaration.
     * Transformer errors are logged and give null.
     */
    fun getXmlStringFromDocument(doc: Document): String? {
        try {
            val tf: TransformerFactory = TransformerFactory.newInstance()
            val transformer: Transformer = tf.newTransformer()
            val properties = Properties()
            properties.setProperty(OutputKeys.INDENT, "yes")
            properties.setProperty(OutputKeys.METHOD, "xml")
            properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
            properties.setProperty(OutputKeys.VERSION, "1.0")
            properties.setProperty(OutputKeys.ENCODING, "UTF-8")
            transformer.setOutputProperties(properties)

            val writer = StringWriter()
            transformer.transform(DOMSource(doc), StreamResult(writer))
            return writer.toString()
        } catch (ex: TransformerConfigurationException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: TransformerException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
        }
        return null
    }

    /**
     * Rebuilds the markup of the parent's children, not of the parent itself. Each element gets a
     * space after its name, and each attribute starts with its own space. For example, an element
     * a with x="1" becomes <a  x="1">, and a with no attributes becomes <a >. Text, CDATA content
     * and attribute values are written as stored, with no escaping and no CDATA markers. Other
     * node types, such as comments, add nothing.
     */
    fun getInnerXmlStringFromNode(parent: org.w3c.dom.Node): String? {
        try {
            val xmlString = StringBuffer()
            val nodeList: NodeList = parent.getChildNodes()
            val n: Int = nodeList.getLength()
            for (i in 0 until n) {
                val node: org.w3c.dom.Node = nodeList.item(i)
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    val sbAtt = StringBuffer()
                    val att: NamedNodeMap = node.getAttributes()
                    val nAtt: Int = att.getLength()
                    var ia = 0
                    while (ia < nAtt) {
                        sbAtt.append(" ").append(att.item(ia).nodeName).append("=\"")
                                .append(att.item(ia).getNodeValue()).append("\"")
                        ia++
                    }
                    xmlString.append("<").append(node.getNodeName()).append(" ").append(sbAtt).append(">")
                    // The recursion goes down the whole element subtree. Any exception at any
                    // depth is logged and makes the top-level call return null.
                    xmlString.append(getInnerXmlStringFromNode(node))
                    xmlString.append("</").append(node.getNodeName()).append(">")
                } else if (node.getNodeType() == Node.TEXT_NODE) {
                    xmlString.append(node.getNodeValue())
                } else if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    xmlString.append(node.getNodeValue())
                }
            }
            return xmlString.toString()
        } catch (ex: Exception) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
        }
        return null
    }

    /**
     * Appends num spaces. It does nothing for a null buffer or a num of zero or less.
     */
    private fun insertSpaces(sb: StringBuffer?, num: Int) {
        if (sb == null) return
        var i = 0
        while (i < num) {
            sb.append(" ")
            ++i
        }
    }

    /**
     * Rebuilds markup from the parser's current event up to END_DOCUMENT, after a declaration and
     * a CRLF. Attributes keep their order. Text is written exactly as the parser returns it.
     * Events of other types, such as COMMENT, add nothing. Pull-parser and IO errors are logged
     * and give null.
     */
    fun getXmlStringFromParser(xrp: XmlResourceParser): String? {
        try {
            val sb = StringBuffer()
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            sb.append("\r\n")
            var eventType: Int = xrp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        sb.append("<" + xrp.name)
                        val ia: Int = xrp.attributeCount
                        var i: Int = 0
                        while (i < ia) {
                            val n: String = xrp.getAttributeName(i)
                            val v: String = xrp.getAttributeValue(i)
                            sb.append(" ").append(n).append("=\"").append(v).append("\"")
                            ++i
                        }
                        sb.append(">")
                    }
                    XmlPullParser.TEXT -> {
                        sb.append("" + xrp.text)
                    }
                    XmlPullParser.END_TAG -> {
                        sb.append("</" + xrp.name + ">")
                    }
                    XmlPullParser.CDSECT -> {
                        sb.append("<![CDATA[" + xrp.text + "]]>")
                    }
                }
                // nextToken, unlike next, reports CDATA sections as separate CDSECT events. This
                // is what lets that branch wrap them back in CDATA markers.
                eventType = xrp.nextToken()
            }
            return sb.toString()
        } catch (ex: XmlPullParserException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
        } catch (ex: IOException) {
            Logger.getLogger(DocHelper::class.java.name).log(Level.SEVERE, null, ex)
        }
        return null
    }
}
