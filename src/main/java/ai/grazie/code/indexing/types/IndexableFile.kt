/*
 * Wraps a file as an entity for the file index: the id holds the full interned file name and its
 * position, while the displayed and indexed text is the name without its extension.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableFile<Path>(
    file: NamedFile<Path>,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String> = emptyMap()
) : IndexableEntity {

    override val id = EntityId(file.name.intern(), sourcePosition)

    override val content = file.nameWithoutExtension

    override var indexableContent = removeNewLines(this.content)

    override val targetIndexItemType = IndexItemType.FILES
}
