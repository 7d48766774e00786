package mn.ho.system.libraries

import mn.ho.nnpoker.R
import mn.ho.system.helpers.DocHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The caller's model class: a getter and setter per tag. */
class Card {
    /**
     * Each default differs from the values in the document, so the test can tell which fields the
     * converter set.
     */
    var title: String = "-"
    var rank: Int = -1
    var shown: Boolean = true
    var label: String = ""
    var icon: Int = 0
}

@RunWith(RobolectricTestRunner::class)
class XmlTypeConverterTest {
    @Test
    fun fetchesGroupsOfModelObjects() {
        // The map holds groups, each with a name and a list of elements named after the model
        // class.
        val doc = DocHelper.parseDocumentFromString("""
            <DataMap>
              <Group><GroupName>hand</GroupName><ArrayList>
                <Card><title>Ace</title><rank>14</rank><shown>TRUE</shown><label>@string/app_name</label><icon>@mipmap/ic_launcher</icon></Card>
                <Card><title>Two</title><rank> </rank><shown>yes</shown></Card>
              </ArrayList></Group>
              <Group><GroupName>none</GroupName><ArrayList/></Group>
            </DataMap>""")
        // The package is used to find the Card class named by the elements.
        val map = XmlTypeConverter.fetch(doc, "mn.ho.system.libraries") as Map<*, *>
        // The keys keep the order of the groups in the document.
        assertEquals(listOf("hand", "none"), map.keys.toList())
        val (ace, two) = map["hand"] as List<*>
        ace as Card
        assertEquals("Ace" to 14, ace.title to ace.rank)
        // TRUE is read as true regardless of case.
        assertEquals(true, ace.shown)
        // An @string reference becomes the string's text, and an @mipmap reference becomes the
        // resource id.
        assertEquals("NN Poker" to R.mipmap.ic_launcher, ace.label to ace.icon)
        two as Card
        // A blank rank becomes 0, and yes is read as false.
        assertEquals(Triple("Two", 0, false), Triple(two.title, two.rank, two.shown))
        // An empty ArrayList gives an empty list, not null.
        assertEquals(emptyList<Any>(), map["none"])

        // A root that is not a DataMap gives null.
        assertNull(XmlTypeConverter.fetch(DocHelper.parseDocumentFromString("<Entity/>"), "mn.ho.system.libraries"))
    }
}
