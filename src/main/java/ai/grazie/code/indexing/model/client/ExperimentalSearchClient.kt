/*
 * Suspending client contract: one call yields the set of index descriptors, the other yields
 * completed-snapshot metadata for one descriptor and repository id.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

/**
 * Public interface for experimental search clients
 */
public interface ExperimentalSearchClient {
    public suspend fun getIndexDescriptors(): Set<IndexDescriptor>

    public suspend fun getCompletedSnapshots(
        descriptor: IndexDescriptor,
        repositoryId: String,
    ): List<SnapshotMetadata>
}
