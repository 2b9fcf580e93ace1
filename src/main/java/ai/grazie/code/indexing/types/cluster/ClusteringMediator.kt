/*
 * Declares the suspending callbacks a clustering run makes, each for one descriptor and snapshot.
 * Starting takes a plain Snapshot. Finishing takes the SnapshotExtended with its cluster count and
 * optional size info. The reuse and pre-indexing calls take FileCluster objects, while
 * afterClustersIndexed takes FileClusterDTO, which FileCluster.fromFileCluster produces.
 */
package ai.grazie.code.indexing.types.cluster

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo

/** Tells the index's keeper about each step of clustering a snapshot and asks which clusters it can reuse. */
interface ClusteringMediator {
    suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot)

    /**
     * Mirrors the parameters and Boolean result of IndexingClient.storeSnapshot.
     */
    suspend fun onClusteringFinished(descriptor: IndexDescriptor, snapshot: SnapshotExtended, clusters: Long, snapshotSizeInfo: SnapshotSizeInfo?): Boolean

    suspend fun reuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, reuseSnapshotRevision: String, newClusterNames: Set<FileCluster>): Set<String>

    /**
     * This has the same signature as reuseClusters; the result is a set of strings.
     */
    suspend fun tryReuseClusters(descriptor: IndexDescriptor, newSnapshot: Snapshot, reuseSnapshotRevision: String, newClusterNames: Set<FileCluster>): Set<String>

    suspend fun beforeClustersIndexed(descriptor: IndexDescriptor, newSnapshot: Snapshot, newClusters: Set<FileCluster>): Set<String>

    suspend fun afterClustersIndexed(descriptor: IndexDescriptor, newSnapshot: Snapshot, newClusters: Set<FileClusterDTO>)

    suspend fun onIndexingFinished(descriptor: IndexDescriptor, snapshot: Snapshot, sizeInfo: SnapshotProcessedInfo)
}
