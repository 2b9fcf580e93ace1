/*
 * Wraps another clustering mediator and keeps a file-content storage in step with its decisions
 * about which clusters get indexed and which get reused. The inner mediator always decides first,
 * and its returned cluster IDs are passed back unchanged. Files of clusters chosen for indexing
 * are read from the project directory and stored. Files of other clusters are copied from the old
 * revision or checked for presence, and any that are missing are read and stored. Each storage
 * call is split into batches sized by the storage's own limits, and the remaining callbacks go
 * straight to the inner mediator.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.model.storage.RepoFileStorageReadWrite
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.FileUtils
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path

/**
 * Delegates to [inner] and keeps [storage] in sync: stores the contents of files from clusters
 * that are going to be indexed and copies the files of reused clusters to the new snapshot.
 */
class CopyOssFilesClusteringMediatorWrapper(
    private val inner: ClusteringMediator,
    private val storage: RepoFileStorageReadWrite,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val projectDir: Path,
) : ClusteringMediator {
    /**
     * Clusters whose name is in the inner result have their files stored; files of the others only
     * get a presence check. For example, with clusters A (a1, a2) and B (b1) and an inner result
     * of {A}, a1 and a2 are stored, and b1 is stored only if the storage lacks it.
     */
    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clusterIdsToIndex = inner.beforeClustersIndexed(descriptor, snapshot, clusters)
        val (clustersToStore, clustersToCheck) = clusters.partition { it.name in clusterIdsToIndex }
        val filesToStore = clustersToStore.flatMap { it.paths.paths }
        val filesToCheck = clustersToCheck.flatMap { it.paths.paths }
        val missingFiles = checkMissingFilesChunked(snapshot, filesToCheck)
        if (missingFiles.isNotEmpty()) {
            logger.warn { "Some files from previously processed clusters were absent in the file storage: $missingFiles, snapshot: $snapshot" }
        }
        storeChunked(snapshot, filesToStore + missingFiles)
        return clusterIdsToIndex
    }

    /**
     * Batches follow maxBatchSizeForStore, so 250 paths with a limit of 100 give store calls of
     * 100, 100 and 50. Each batch's contents are read fully into memory before its call, and an
     * empty list makes no call.
     */
    private suspend fun storeChunked(snapshot: Snapshot, paths: List<String>) {
        paths.chunked(storage.limits.maxBatchSizeForStore).forEach { batch ->
            val content = readFilesContent(batch)
            storage.store(snapshot, content)
        }
    }

    /**
     * Every cluster not named in the inner result counts as reused and is copied from oldRevision
     * into newSnapshot.
     */
    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clustersToReindex = inner.reuseClusters(descriptor, newSnapshot, oldRevision, clusters)
        val reused = clusters.filter { it.name !in clustersToReindex }.toSet()
        copyClusters(newSnapshot, oldRevision, reused)
        return clustersToReindex
    }

    /**
     * Works like reuseClusters; only the inner method called differs.
     */
    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clustersToReindex = inner.tryReuseClusters(descriptor, newSnapshot, oldRevision, clusters)
        val reused = clusters.filter { it.name !in clustersToReindex }.toSet()
        copyClusters(newSnapshot, oldRevision, reused)
        return clustersToReindex
    }

    /**
     * Paths returned by the copy step are read from the project directory and stored, so the new
     * snapshot gets their content either way.
     */
    private suspend fun copyClusters(
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ) {
        val paths = clusters.flatMap { it.paths.paths }
        val notCopied = copyChunked(newSnapshot, oldRevision, paths)
        if (notCopied.isNotEmpty()) {
            logger.warn { "Some files from reused clusters were absent in the file storage: $notCopied, new snapshot: $newSnapshot, old revision: $oldRevision" }
            storeChunked(newSnapshot, notCopied)
        }
    }

    /**
     * The paths returned by each batch's copy call are joined into one list, in batch order.
     */
    private suspend fun copyChunked(newSnapshot: Snapshot, oldRevision: String, paths: List<String>): List<String> =
        paths.chunked(storage.limits.maxBatchSizeForCopy).flatMap { batch ->
            storage.copy(newSnapshot, oldRevision, batch)
        }

    /**
     * Existing paths are gathered into a set for lookup. The result keeps input order and
     * duplicates, and an empty input makes no storage calls.
     */
    private suspend fun checkMissingFilesChunked(newSnapshot: Snapshot, paths: List<String>): List<String> {
        val existingPaths = paths
            .chunked(storage.limits.maxBatchSizeForFileInfo)
            .flatMap { batch -> storage.getFileInfo(newSnapshot, batch).existingPaths }
            .toSet()
        return paths.filterNot { it in existingPaths }
    }

    /**
     * Each storage path is converted to the system's separators and resolved against projectDir,
     * but the map keys stay the original paths. Repeated paths collapse into one entry.
     */
    private suspend fun readFilesContent(paths: List<String>): Map<String, String> {
        return paths.associateWith { path ->
            val file = projectDir.resolve(FileUtils.toSystemSpecificPath(path))
            documentProvider.charsByPath(file).toString()
        }
    }

    /**
     * This and the callbacks below only forward to the inner mediator.
     */
    override suspend fun onClusteringStarted(descriptor: IndexDescriptor, snapshot: Snapshot) =
        inner.onClusteringStarted(descriptor, snapshot)

    override suspend fun onClusteringFinished(
        descriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?
    ) = inner.onClusteringFinished(descriptor, snapshot, clusters, snapshotSizeInfo)

    override suspend fun afterClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ) = inner.afterClustersIndexed(descriptor, snapshot, clusters)

    override suspend fun onIndexingFinished(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo
    ) = inner.onIndexingFinished(descriptor, snapshot, snapshotProcessedInfo)

    /**
     * One logger is shared by all instances for the warnings about absent files.
     */
    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
