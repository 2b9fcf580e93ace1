/*
 * Wraps a class name as an entity for the class index; the id pairs the interned name with its
 * source position, and the name itself serves as both displayed and indexed text.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableClass(
    className: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String>
) : IndexableEntity {

    override val id = EntityId(className.intern(), sourcePosition)

    override val content = className

    override var indexableContent = removeNewLines(this.content)

    override val targetIndexItemType = IndexItemType.CLASSES
}
