/*
 * Builds objects and fragments through the reflection helper. Constructors are chosen by the types
 * of the arguments, with boxed values allowed to match primitive parameters, and classes are found
 * by package and name.
 */
package mn.ho.system.helpers

import mn.ho.system.core.PlaceholderFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two constructors let the tests show that the one whose parameters fit the arguments is picked.
 */
class Seat(val index: Int, val name: String, val open: Boolean) {
    constructor(name: String) : this(-1, name, false)
}

@RunWith(RobolectricTestRunner::class)
class ReflectionHelperTest {
    @Test
    fun createsObjectsFromPrimitiveAndObjectArguments() {
        // The boxed Int and Boolean match the primitive parameters of the three-argument
        // constructor.
        val seat = ReflectionHelper.createObject(Seat::class.java, 3, "north", true) as Seat
        assertEquals(Triple(3, "north", true), Triple(seat.index, seat.name, seat.open))
        // A simple name plus a package finds the class, and one String argument picks the
        // secondary constructor.
        val byName = ReflectionHelper.createObject("Seat", "mn.ho.system.helpers", "east") as Seat
        assertEquals(-1 to "east", byName.index to byName.name)
        // With no arguments, the no-argument constructor is used, so a String is empty.
        assertEquals("", ReflectionHelper.createObject(String::class.java))
        // No constructor takes two Strings and a Boolean, so the result is null.
        assertNull(ReflectionHelper.getConstructor(Seat::class.java, "x", "y", true))

        // This is true only when the first type is a primitive and the second is its wrapper; two
        // wrappers do not count.
        assertTrue(ReflectionHelper.isCompatiblePrimitiveType(Int::class.javaPrimitiveType!!, Integer::class.java))
        assertFalse(ReflectionHelper.isCompatiblePrimitiveType(Int::class.javaPrimitiveType!!, String::class.java))
        assertFalse(ReflectionHelper.isCompatiblePrimitiveType(Integer::class.java, Integer::class.java))

        // The package is put in front unless the name already has a dot; a blank package leaves
        // the name as it is.
        assertEquals("a.b.Seat", ReflectionHelper.combineClassName("a.b", "Seat"))
        assertEquals("c.d.Seat", ReflectionHelper.combineClassName("a.b", "c.d.Seat"))
        assertEquals("Seat", ReflectionHelper.combineClassName(" ", "Seat"))
    }

    @Test
    fun createsFragmentsOfTheConfiguredPackage() {
        for (name in listOf("placeholder", "Placeholder", "PlaceholderFragment", "placeholderFragment"))
            // Lower or upper case first letters work, with or without the Fragment suffix, inside
            // the configured fragment package.
            assertTrue(name, ReflectionHelper.createFragment(name) is PlaceholderFragment)
    }
}
