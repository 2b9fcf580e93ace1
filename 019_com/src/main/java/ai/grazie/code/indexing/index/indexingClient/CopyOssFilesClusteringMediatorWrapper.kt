/*
 * Wraps another ClusteringMediator, delegates everything to it, and keeps the file storage filled
 * for each snapshot it handles. The inner mediator is always called first, because the cluster
 * names it returns decide how files are handled. On the reuse paths, files of clusters not picked
 * for indexing are copied from the old revision, and anything that fails to copy is read from the
 * project directory and stored. Before indexing, files of clusters being indexed are stored from
 * the project, and files of the other clusters are stored only if the storage lacks them. Each
 * storage call is split into batches sized by storage.limits.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.storage.RepoFileStorageReadWrite
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path

/**
 * Правила работы с файлами для OSS-клиентов:
 * * Копируем ровно те файлы, которые попадают в кластеры, для которых свои кластеры не строим.
 * * Для индексируемых кластеров сохраняем их файлы, а для остальных досохраняем файлы, которых нет в storage.
 */
class CopyOssFilesClusteringMediatorWrapper(
    private val inner: ClusteringMediator,
    private val storage: RepoFileStorageReadWrite,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val projectDir: Path,
) : ClusteringMediator by inner {

    companion object {
        private val logger = LoggerFactory.create(CopyOssFilesClusteringMediatorWrapper::class)
    }

    /** See [copyClusters]. */
    override suspend fun reuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clusterIdsToIndex = inner.reuseClusters(descriptor, newSnapshot, oldRevision, clusters)
        // Only clusters absent from the returned set are copied. For example, with clusters A and
        // B and inner returning {A}, only B's files are copied, since A will be indexed anew.
        copyClusters(
            newSnapshot,
            oldRevision,
            clusters.filter { it.name !in clusterIdsToIndex }.toSet()
        )
        return clusterIdsToIndex
    }

    /** See [copyClusters]. */
    override suspend fun tryReuseClusters(
        descriptor: IndexDescriptor,
        newSnapshot: Snapshot,
        oldRevision: String,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clusterIdsToIndex = inner.tryReuseClusters(descriptor, newSnapshot, oldRevision, clusters)
        copyClusters(
            newSnapshot,
            oldRevision,
            clusters.filter { it.name !in clusterIdsToIndex }.toSet()
        )
        return clusterIdsToIndex
    }

    /**  See [checkMissingFilesChunked] and [storeChunked]. */
    override suspend fun beforeClustersIndexed(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileCluster>
    ): Set<String> {
        val clusterIdsToIndex = inner.beforeClustersIndexed(descriptor, snapshot, clusters)
        // Clusters to index get their files stored from the project whatever the storage already
        // holds; the other clusters are only checked for existence.
        val clustersToCopy = clusters.filter { it.name in clusterIdsToIndex }
        val clustersToCheck = clusters.filter { it.name !in clusterIdsToIndex }
        val fileToCopy = clustersToCopy.flatMap { it.paths.paths }
        val filesToCheck = clustersToCheck.flatMap { it.paths.paths }

        val missingFiles = checkMissingFilesChunked(snapshot, filesToCheck)
        if (missingFiles.isNotEmpty()) {
            logger.warning { "Some files from previously processed clusters were absent in the file storage: $missingFiles, snapshot: $snapshot" }
        }

        // Each missing file is read from the project in this snapshot, the same way as the files
        // of clusters to index.
        storeChunked(
            snapshot,
            fileToCopy + missingFiles
        )
        return clusterIdsToIndex
    }

    /**
     * Копирует файлы переиспользуемых кластеров из старой ревизии.
     * [RepoFileStorageReadWrite.copy] возвращает файлы, которые не удалось скопировать;
     * их читаем из проекта и сохраняем заново.
     */
    private suspend fun copyClusters(
        newSnapshot: Snapshot,
        oldRevision: String,
        clustersToCopy: Set<FileCluster>
    ) {
        val flattenPaths = clustersToCopy.flatMap { it.paths.paths }
        val notCopied = copyChunked(newSnapshot, oldRevision, flattenPaths)
        // When every file was copied, no warning is logged and nothing is read from disk.
        if (notCopied.isEmpty()) return
        logger.warning { "Some files from reused clusters were absent in the file storage: $notCopied, new snapshot: $newSnapshot, old revision: $oldRevision" }
        storeChunked(newSnapshot, notCopied)
    }

    private suspend fun storeChunked(snapshot: Snapshot, toCopyPruned: List<String>) {
        // Each batch is read from disk just before it is stored, so only one batch of contents is
        // held at a time. With 250 paths and a limit of 100, three calls of 100, 100 and 50 paths
        // are made. Kotlin's chunked throws if the limit is not positive.
        toCopyPruned.chunked(storage.limits.maxBatchSizeForStore).forEach { paths ->
            storage.store(snapshot, readFilesContent(paths))
        }
    }

    /**
     * Копирует файлы порциями размера maxBatchSizeForCopy из лимитов storage
     * и возвращает файлы, которые не удалось скопировать.
     */
    private suspend fun copyChunked(
        newSnapshot: Snapshot,
        oldRevision: String,
        paths: List<String>
    ): List<String> {
        val notCopiedFiles = mutableListOf<String>()
        // Paths that fail in every batch are gathered in request order.
        paths.chunked(storage.limits.maxBatchSizeForCopy).forEach { toCopy ->
            notCopiedFiles.addAll(storage.copy(newSnapshot, oldRevision, toCopy))
        }
        return notCopiedFiles
    }

    /** See [copyChunked]. */
    private suspend fun checkMissingFilesChunked(
        newSnapshot: Snapshot,
        paths: List<String>
    ): List<String> {
        val existingPaths = mutableListOf<String>()
        paths.chunked(storage.limits.maxBatchSizeForFileInfo).forEach { check ->
            existingPaths.addAll(storage.getFileInfo(newSnapshot, check).existingPaths)
        }
        // The original path order is kept, and a path counts as missing unless some batch reported
        // it as existing.
        return paths.filter { it !in existingPaths }
    }

    /**
     * Storage paths are converted to the platform's separators before being resolved against
     * projectDir. A path listed twice becomes a single map key.
     */
    private suspend fun readFilesContent(paths: List<String>): Map<String, String> =
        paths.associateWith { documentProvider.charsByPath(projectDir.resolve(FileUtils.toSystemSpecificPath(it))).toString() }
}
