/*
 * Wraps a source code piece as a chunk-index entity, trimmed for display and flattened to one line
 * for indexing.
 */
package ai.grazie.code.indexing.types

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.EntityId
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.MetaKey

class IndexableChunk(
    codeChunkId: String,
    codeChunk: String,
    sourcePosition: SourcePosition,
    override val meta: Map<MetaKey, String>
) : IndexableEntity {

    override val id = EntityId(codeChunkId, sourcePosition)

    override val content = codeChunk.trim()

    override var indexableContent = removeNewLines(content)

    override val targetIndexItemType = IndexItemType.CHUNKS

    /**
     * Keys in additionalMeta override equal keys in meta; the already-trimmed content passes
     * through trimming again unchanged.
     */
    fun withMeta(additionalMeta: Map<MetaKey, String>): IndexableChunk =
        IndexableChunk(id.id, content, id.sourcePosition, meta + additionalMeta)
}
