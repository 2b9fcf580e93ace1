/*
 * Implements `IndexingClient` by forwarding every call to a single experimental gateway indexing
 * client, built once when the object is constructed. Each method passes its arguments through
 * unchanged and returns the delegate's result unchanged. It holds no state besides that delegate
 * and adds no retries or checks. Any order between calls, such as storing, finalizing and then
 * awaiting a snapshot, is left to the caller and the server. Exceptions thrown by the delegate
 * reach the caller, because nothing here catches them.
 */
package ai.grazie.code.indexing.core.utils

import ai.grazie.api.gateway.client.indexing.ExperimentalIndexingAPIClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.annotations.ExperimentalAPI

/**
 * The server URL, auth type and HTTP client are used only to build the delegate and are not kept
 * as fields.
 */
internal class CombinedIndexingClient(
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient
) : IndexingClient {
    /**
     * This is built eagerly in the constructor, so a failure in `createExperimentalIndexingClient`
     * or `buildIndex` surfaces when the object is created, not on the first call. All overrides
     * below share this one instance.
     */
    private val indexingClient: ExperimentalIndexingAPIClient = GrazieGatewayUtils.createExperimentalIndexingClient(serverUrl, authType, httpClient).buildIndex()

    /**
     * Only this method and `reuseCommits` carry the `ExperimentalAPI` marker; the cluster,
     * snapshot and RAPTOR methods are unmarked.
     */
    @ExperimentalAPI
    override suspend fun indexCommitChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        data: List<CommitItemToIndex>
    ): StoredIndex = indexingClient.indexCommitChunks(indexDescriptor, snapshot, data)

    /**
     * Returns whatever set of commit SHAs the delegate reports. Any filtering against `commitShas`
     * happens there, not here.
     */
    @ExperimentalAPI
    override suspend fun reuseCommits(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        commitShas: List<String>
    ): Set<String> = indexingClient.reuseCommits(indexDescriptor, snapshot, commitShas)

    /**
     * The `Boolean` result and the nullable `snapshotSizeInfo` are passed through untouched, so a
     * null size reaches the delegate as null.
     */
    override suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean = indexingClient.storeSnapshot(indexDescriptor, snapshot, clusters, snapshotSizeInfo)

    /**
     * The return type is inferred from the delegate's method, so a change to that signature
     * changes this override's type too.
     */
    override suspend fun finalizeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo?
    ) = indexingClient.finalizeSnapshot(indexDescriptor, snapshot, snapshotProcessedInfo)

    /**
     * Suspends for as long as the delegate's wait does; no timeout is added here.
     */
    override suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot) =
        indexingClient.awaitSnapshotCompleteness(indexDescriptor, snapshot)

    /**
     * The set of clusters is forwarded as-is, so duplicates have already been removed by the `Set`
     * before this call.
     */
    override suspend fun storeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ): StoreClustersResult = indexingClient.storeClusters(indexDescriptor, snapshot, clusters)

    /**
     * This takes the same `Set<FileClusterDTO>` shape as `storeClusters`, but the two calls are
     * independent here; nothing links their arguments.
     */
    override suspend fun finalizeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ) = indexingClient.finalizeClusters(indexDescriptor, snapshot, clusters)

    /**
     * Chunks are sent for one `clusterId` per call. Batching across clusters is up to the caller.
     */
    override suspend fun indexChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusterId: String,
        data: List<ItemToIndex>
    ): StoredIndex = indexingClient.indexChunks(indexDescriptor, snapshot, clusterId, data)

    /**
     * `reuseClusters` sends cluster IDs, while `tryReuseClusters` below sends full cluster DTOs.
     * Both return the set of IDs that the delegate reports.
     */
    override suspend fun reuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusterIds: Set<String>
    ): Set<String> = indexingClient.reuseClusters(indexDescriptor, snapshot, oldRevision, clusterIds)

    /**
     * The same as `reuseClusters`, except that whole `FileClusterDTO` objects are forwarded
     * instead of bare IDs.
     */
    override suspend fun tryReuseClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileClusterDTO>
    ): Set<String> = indexingClient.tryReuseClusters(indexDescriptor, snapshot, oldRevision, clusters)

    /**
     * Pages through the clusters. The caller passes the `IterablePage` and follows the returned
     * `IterableWithNext` to fetch further pages.
     */
    override suspend fun getClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        page: IterablePage<FileClusterDTO>
    ): IterableWithNext<FileClusterDTO> = indexingClient.getClusters(indexDescriptor, snapshot, page)

    /**
     * Looks up RAPTOR nodes by path, returning whatever list the delegate yields for the given
     * paths.
     */
    override suspend fun fetchRaptorNodes(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        paths: List<RaptorNodePath>
    ): List<RaptorNode> = indexingClient.fetchRaptorNodes(indexDescriptor, snapshot, paths)

    /**
     * `buildVectors` is forwarded verbatim, and the returned node list comes straight from the
     * delegate.
     */
    override suspend fun storeRaptorNodes(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        nodes: List<RaptorNode>,
        buildVectors: Boolean
    ): List<RaptorNode> = indexingClient.storeRaptorNodes(indexDescriptor, snapshot, nodes, buildVectors)
}
