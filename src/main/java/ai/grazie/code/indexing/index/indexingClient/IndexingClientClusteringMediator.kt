/*
 * Forwards each clustering-lifecycle callback from ClusteringMediator to the indexing API client,
 * so a clustering run records its snapshot, clusters and completion on the server. Each remote
 * call is wrapped in ErrorHandlingUtils.executeWithServerErrorHandling, together with the optional
 * progress listener and a label naming the operation. Before sending, cluster sets are copied into
 * new HashSets, either as whole clusters converted with FileCluster.fromFileCluster or, in
 * reuseClusters, as names only. onClusteringStarted sends nothing.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.index.utils.ErrorHandlingUtils
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster

/**
 * Adapter-Mediator for ClusteringMediator and grazie.code.indexing.model.client.IndexingClient
 *
 */
class IndexingClientClusteringMediator(
    private val apiClient: IndexingClient,
    private val indexingEventListener: IndexingProgressListener?
) : ClusteringMediator {

    /**
     * Nothing reaches the server when clustering starts; the snapshot is first stored in
     * onClusteringFinished.
     */
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) {
        // no-op
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean {
        // The Boolean returned here is the value of the wrapped storeSnapshot call as the helper
        // passes it back; the cluster count and optional size info are forwarded unchanged.
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "storeSnapshot") {
            apiClient.storeSnapshot(
                descriptor,
                snapshot,
                clusters,
                snapshotSizeInfo = snapshotSizeInfo
            )
        }
    }

    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>
    ): Set<String> {
        // Only the clusterIdsForIndexing field of the server's reply is returned, so callers get
        // just the cluster ids the server reports for indexing.
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "storeClusters") {
            // Each cluster is converted with fromFileCluster into a new HashSet, so converted
            // values that are equal end up as a single entry.
            apiClient.storeClusters(
                descriptor,
                snapshot,
                clusters.mapTo(HashSet()) { FileCluster.fromFileCluster(it) }
            ).clusterIdsForIndexing
        }
    }

    override suspend fun afterClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ) {
        // The result of finalizeClusters is discarded, and the FileClusterDTO set is forwarded as
        // is, with no conversion.
        ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "finalizeClusters") {
            apiClient.finalizeClusters(
                descriptor,
                snapshot,
                clusters
            )
        }
    }

    override suspend fun onIndexingFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo
    ) {
        // finalizeSnapshot runs first, then awaitSnapshotCompleteness, one after the other in this
        // coroutine, and each call has its own operation label.
        ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "finalizeSnapshot") {
            apiClient.finalizeSnapshot(
                descriptor,
                snapshot,
                snapshotProcessedInfo = snapshotProcessedInfo
            )
        }
        ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "awaitSnapshotCompleteness") {
            apiClient.awaitSnapshotCompleteness(descriptor, snapshot)
        }
    }

    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "reuseClusters") {
            // Unlike tryReuseClusters, this sends only cluster names, collected into a HashSet of
            // strings.
            apiClient.reuseClusters(
                descriptor,
                newSnapshot,
                oldRevision,
                clusters.mapTo(HashSet(), FileCluster::name)
            )
        }
    }

    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        return ErrorHandlingUtils.executeWithServerErrorHandling(indexingEventListener, "tryReuseClusters") {
            // Here whole clusters are converted and sent, and the string set the server returns is
            // passed straight back.
            apiClient.tryReuseClusters(
                descriptor,
                newSnapshot,
                oldRevision,
                clusters.mapTo(HashSet()) { FileCluster.fromFileCluster(it) }
            )
        }
    }
}
