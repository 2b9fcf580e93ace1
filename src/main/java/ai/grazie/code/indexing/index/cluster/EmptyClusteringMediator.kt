/*
 * Supplies a ClusteringMediator singleton that holds no state and never reads its arguments except
 * the cluster set in beforeClustersIndexed, which it maps to names. Callers can therefore invoke
 * its callbacks in any order, any number of times, and from concurrent coroutines without side
 * effects. Under it, every new cluster passes to indexing and none counts as reused.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster

/**
 * Clustering mediator that filters no events.
 */
object EmptyClusteringMediator : ClusteringMediator {
    /**
     * Implements every callback as a no-op or a pass-through.
     */
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {}

    /**
     * Always reports clustering as finished successfully.
     */
    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean = true

    /**
     * Reuses nothing and always returns an empty set.
     */
    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        reuseSnapshotRevision: String,
        newClusterNames: Set<FileCluster>
    ): Set<String> = emptySet()

    /**
     * Like reuseClusters, ignores the revision and candidate clusters and returns an empty set, so
     * the attempt never marks a cluster as reused.
     */
    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        reuseSnapshotRevision: String,
        newClusterNames: Set<FileCluster>
    ): Set<String> = emptySet()

    /**
     * Returns every new cluster's name, so none is filtered out.
     */
    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        newClusters: Set<FileCluster>
    ): Set<String> = newClusters.mapTo(mutableSetOf()) { it.name }

    /**
     * Discards the indexed cluster DTOs; nothing is recorded, so later callbacks see no effect
     * from this call.
     */
    override suspend fun afterClustersIndexed(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        newClusters: Set<FileClusterDTO>
    ) {}

    /**
     * Ignores the processed-size info and returns without action.
     */
    override suspend fun onIndexingFinished(descriptor: IndexDescriptor, snapshot: Snapshot, sizeInfo: SnapshotProcessedInfo) {}
}
