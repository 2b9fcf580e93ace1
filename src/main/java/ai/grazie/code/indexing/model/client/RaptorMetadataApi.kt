/*
 * Suspending contract for RAPTOR nodes scoped to an index descriptor and snapshot: fetching takes
 * node paths and returns nodes, while storing takes nodes with an overwrite flag and returns a
 * node list.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.snapshot.Snapshot

/**
 * Public interface for metadata API clients for RAPTOR nodes.
 */
public interface RaptorMetadataApi {
    public suspend fun fetchRaptorNodes(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        paths: List<RaptorNodePath>,
    ): List<RaptorNode>

    public suspend fun storeRaptorNodes(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        nodes: List<RaptorNode>,
        overwrite: Boolean,
    ): List<RaptorNode>
}
