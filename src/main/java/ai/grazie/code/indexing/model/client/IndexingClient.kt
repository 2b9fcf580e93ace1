/*
 * Declares the suspending calls that write an index on the server, each scoped by an index
 * descriptor and a snapshot. The snapshot is stored as a SnapshotExtended with its cluster count.
 * Storing clusters answers with the ids still needing indexing, and chunks are indexed per cluster
 * id. Reuse calls name an older revision and return sets of strings.
 */
package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.annotations.ExperimentalAPI

/** The index server's writing side: snapshots, their clusters, indexed chunks and commits, and the Raptor nodes. */
interface IndexingClient : RaptorMetadataApi {
    /**
     * Commit items are indexed under the snapshot alone, with no cluster id, unlike indexChunks.
     */
    @ExperimentalAPI
    suspend fun indexCommitChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, data: List<CommitItemToIndex>): StoredIndex

    @ExperimentalAPI
    suspend fun reuseCommits(indexDescriptor: IndexDescriptor, snapshot: Snapshot, commitShas: List<String>): Set<String>

    /**
     * This is not an override of BaseIndexingApi.storeSnapshot, since this interface extends only
     * RaptorMetadataApi. It adds the optional size info to that call's parameters.
     */
    suspend fun storeSnapshot(indexDescriptor: IndexDescriptor, snapshot: SnapshotExtended, clusters: Long, snapshotSizeInfo: SnapshotSizeInfo?): Boolean

    suspend fun finalizeSnapshot(indexDescriptor: IndexDescriptor, snapshot: Snapshot, snapshotProcessedInfo: SnapshotProcessedInfo?)

    suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot)

    suspend fun storeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>): StoreClustersResult

    suspend fun finalizeClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusters: Set<FileClusterDTO>)

    /**
     * The clusterId should match a stored FileClusterDTO's id, which is the cluster's name.
     */
    suspend fun indexChunks(indexDescriptor: IndexDescriptor, snapshot: Snapshot, clusterId: String, data: List<ItemToIndex>): StoredIndex

    suspend fun reuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusterIds: Set<String>): Set<String>

    /**
     * Unlike reuseClusters, this takes whole cluster DTOs rather than their ids.
     */
    suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>): Set<String>

    suspend fun getClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, page: IterablePage<FileClusterDTO>): IterableWithNext<FileClusterDTO>
}
