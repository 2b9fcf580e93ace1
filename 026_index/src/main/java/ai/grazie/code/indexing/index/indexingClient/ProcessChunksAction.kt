/*
 * Wraps a single call to the client's processChunksOnServer so it can be built and invoked as a
 * value.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.cluster.FileCluster

internal class ProcessChunksAction(
    private val client: DefaultInternalFileIndexingClient,
    private val snapshot: Snapshot,
    private val cluster: FileCluster,
    private val entities: List<IndexableEntity>,
) {
    suspend operator fun invoke() {
        // Passes the snapshot, cluster and entities on unchanged and adds no handling of its own.
        client.processChunksOnServer(snapshot, cluster, entities)
    }
}
