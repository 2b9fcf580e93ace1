/*
 * Wraps a property name as an entity for the property index, keyed by the interned name and source
 * position; the name is used as is for display and, flattened to one line, for indexing.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableProperty(
    propertyName: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String>
) : IndexableEntity {

    override val id = EntityId(propertyName.intern(), sourcePosition)

    override val content = propertyName

    override var indexableContent = removeNewLines(this.content)

    override val targetIndexItemType = IndexItemType.PROPERTIES
}
