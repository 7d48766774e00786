/*
 * Holds the text of one search-memory entry as a read-only name.
 */
package mn.ho.system.libraries.SearchMemory

class SearchMemoryItemModel {
    val name: String

    constructor(name: String) {
        this.name = name
    }
}
