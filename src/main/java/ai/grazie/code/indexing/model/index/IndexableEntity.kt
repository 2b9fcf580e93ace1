package ai.grazie.code.indexing.model.index

import ai.grazie.code.indexing.model.IndexItemType

/** One item to put in an index: its id and position, its text, the text to embed, and its kind. */
interface IndexableEntity {
    val id: EntityId
    val content: String
    var indexableContent: String
    val targetIndexItemType: IndexItemType
    val meta: Map<MetaKey, String>
}
