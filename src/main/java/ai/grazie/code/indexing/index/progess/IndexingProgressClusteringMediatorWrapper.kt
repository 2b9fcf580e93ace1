/*
 * Wraps a ClusteringMediator so that clustering and indexing callbacks also move the progress
 * reporter through its stages, while every other member is delegated unchanged to inner. Each
 * override first sets the stage, which sends that stage's starting percent to the listener, and
 * then forwards to inner.
 */
package ai.grazie.code.indexing.index.progess

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.cluster.ClusteringMediator

class IndexingProgressClusteringMediatorWrapper(
    private val inner: ClusteringMediator,
    private val indexingProgressReporter: IndexingProgressReporter,
) : ClusteringMediator by inner {
    override suspend fun onClusteringStarted(
        descriptor: IndexDescriptor,
        snapshot: Snapshot
    ) {
        indexingProgressReporter.setIndexingStage(IndexingStage.CLUSTERING)
        inner.onClusteringStarted(descriptor, snapshot)
    }

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ): Boolean {
        // The stage is switched before forwarding, so cluster counts reported after this point
        // pass the reporter's INDEXING check.
        indexingProgressReporter.setIndexingStage(IndexingStage.INDEXING)
        return inner.onClusteringFinished(descriptor, snapshot, clusters, snapshotSizeInfo)
    }

    override suspend fun onIndexingFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo
    ) {
        indexingProgressReporter.setIndexingStage(IndexingStage.AWAIT_COMPLETION)
        inner.onIndexingFinished(descriptor, snapshot, snapshotProcessedInfo)
    }
}
