/*
 * Declares an empty marker type with no members to implement.
 */
package mn.ho.system.core

interface ServiceInterface
