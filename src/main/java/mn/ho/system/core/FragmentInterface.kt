/*
 * Declares an empty marker interface with no members to implement.
 */
package mn.ho.system.core

interface FragmentInterface
