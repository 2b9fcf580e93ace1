/*
 * Fixes the index scope to CODE_BLOCKS for every chunk provider and leaves applicability and
 * extraction to subclasses.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.types.IndexableChunk

abstract class IndexableChunksProvider<PathT> : IndexableEntityProvider<IndexableChunk, PathT> {
    override val indexId: IndexScope = IndexScope.CODE_BLOCKS
}
