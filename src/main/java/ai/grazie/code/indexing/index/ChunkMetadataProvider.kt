/*
 * Declares a suspend lookup from chunk entity ids to string metadata.
 */
package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.model.index.EntityId

interface ChunkMetadataProvider {
    suspend fun metaForChunks(ids: List<EntityId>): Map<EntityId, String>
}
