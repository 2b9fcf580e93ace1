/*
 * Sends one file cluster's entities to the server for chunk indexing unless the action was built
 * for a dry run. The call goes through ProcessChunksAction inside the server error handler, with
 * the progress reporter's listener if a reporter is set.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.index.utils.ErrorHandlingUtils
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.cluster.FileCluster

/**
 * File indexer step of DefaultInternalFileIndexingClient.buildFileIndexer()
 */
internal class BuildFileIndexerAction(
    private val dryRun: Boolean,
    private val progressReporter: IndexingProgressReporter?,
    private val client: DefaultInternalFileIndexingClient,
    private val snapshot: Snapshot,
) {
    suspend operator fun invoke(
        cluster: FileCluster,
        entities: List<IndexableEntity>,
    ) {
        // In a dry run nothing is sent, so invoke returns at once and the entities are dropped.
        if (!this@BuildFileIndexerAction.dryRun) {
            // process the chunks on the server with server error handling
            ErrorHandlingUtils.executeWithServerErrorHandling(
                this@BuildFileIndexerAction.progressReporter?.progressListener,
                "indexChunks",
            ) {
                // Each call builds a fresh ProcessChunksAction from the stored client and snapshot
                // plus this call's cluster and entities.
                ProcessChunksAction(this@BuildFileIndexerAction.client, this@BuildFileIndexerAction.snapshot, cluster, entities).invoke()
            }
        }
    }
}
