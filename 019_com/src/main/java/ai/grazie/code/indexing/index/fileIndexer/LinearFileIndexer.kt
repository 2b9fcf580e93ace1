/*
 * Indexes a whole project as one placeholder cluster, with no real clustering. It reports
 * clustering as started and finished with a count of one, and stops if the mediator returns false.
 * Otherwise a subclass hook scans the files, and their entities are streamed through a bounded
 * channel to a consumer coroutine. An update ignores the diff and the old clusters and reruns the
 * full index on the new snapshot. A concurrent string set goes to the consumer, and its final size
 * is reported to the mediator and the log.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.CompressedPathStorage
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses implement only scanFiles; the providers, stats, mode and tracer are taken from
 * indexerParameters and passed to the base indexer.
 */
abstract class LinearFileIndexer(
  indexDescriptor: IndexDescriptor,
  private val clusteringMediator: ClusteringMediator,
  indexerParameters: IndexerParameters,
  processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit
) : BaseFileIndexer<Path>(
  indexDescriptor = indexDescriptor,
  codeElementProviders = indexerParameters.codeElementProviders,
  indexableFileProvider = indexerParameters.indexableFileProvider,
  fileSystemProvider = indexerParameters.fileSystemProvider,
  indexingStats = indexerParameters.indexingStats,
  optimizationMode = indexerParameters.optimizationMode,
  tracer = indexerParameters.tracer,
  processChunk = processChunk
) {

  /**
   * Builds the placeholder cluster from a fixed name, a null, two empty byte arrays, an empty set,
   * an empty path storage and zero. Each call creates a new instance, so the cluster given to the
   * consumer in indexByBatch is a different object from the one reported to the mediator here.
   */
  private fun singleCluster(snapshot: Snapshot): FileCluster =
    FileCluster(
      snapshot,
      "_single_",
      null,
      "".toByteArray(),
      "".toByteArray(),
      hashSetOf(),
      CompressedPathStorage(),
      0
    )

  override suspend fun indexProjectFiles(
    snapshotExt: SnapshotExtended,
    projectDir: Path,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitLocalFilesProvider: GitLocalFilesProvider<Path>
  ) {
    val snapshot = snapshotExt.asSnapshot()

    val singleCluster = singleCluster(snapshot)
    clusteringMediator.onClusteringStarted(indexDescriptor, snapshot)
    // Clustering is reported as finished with a count of 1 and zero sizes. A false result returns
    // before any file is scanned, so beforeClustersIndexed and onIndexingFinished are not called.
    val isProceedMigration = clusteringMediator.onClusteringFinished(indexDescriptor, snapshotExt, 1L, SnapshotSizeInfo(0L, 0L))
    if (!isProceedMigration) {
      logger.info { "[$idxLabel][${snapshot.repo}] Skipping indexing after clustering" }
      return
    }

    clusteringMediator.beforeClustersIndexed(indexDescriptor, snapshot, setOf(singleCluster))

    // Iterate through all files in a project
    val scannedFiles = scanFiles(listOf(projectDir), fileSystemProvider, embWorkspaceProvider, ".emb_storage")

    indexingStats?.reportSourceFileCount(scannedFiles.size)

    // The set is backed by a ConcurrentHashMap because it is handed to a launched coroutine in
    // indexingContext. A path added twice counts once.
    val uniqueFilesSet: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    indexByBatch(
      scannedFiles,
      projectDir,
      snapshot,
      uniqueFilesSet,
      embWorkspaceProvider,
      gitLocalFilesProvider
    )

    clusteringMediator.afterClustersIndexed(indexDescriptor, snapshot, setOf(FileCluster.fromFileCluster(singleCluster)))
    clusteringMediator.onIndexingFinished(
      indexDescriptor,
      snapshot,
      SnapshotProcessedInfo(uniqueFilesSet.size.toLong(), 0L, 0L)
    )

    logger.info { "[$idxLabel][${snapshot.repo}] Total number of processed files with non-empty indexable elements: ${uniqueFilesSet.size}" }
  }

  override suspend fun updateProjectIndex(
    oldSnapshot: Snapshot,
    newSnapshotExt: SnapshotExtended,
    projectDir: Path,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
    oldClusters: Map<String, FileClusterDTO>?
  ) {
    // relativeDiffPaths and oldClusters are not used, so every update costs a full reindex.
    indexProjectFiles(newSnapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
  }

  /**
   * Receives the project directory as its only path, plus the ".emb_storage" name. The size of the
   * returned list is reported as the source file count.
   */
  protected abstract suspend fun scanFiles(
    paths: List<Path>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    embStorageDirName: String
  ): List<NamedFile<Path>>

  private suspend fun indexByBatch(
    files: List<NamedFile<Path>>,
    basePath: Path,
    snapshot: Snapshot,
    uniqueFilePaths: MutableSet<String>,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    gitLocalFilesProvider: GitLocalFilesProvider<Path>
  ) {
    val excludedPathsValidator = ExcludedPathsValidator(fileSystemProvider, embWorkspaceProvider, gitLocalFilesProvider)

    withContext(indexingContext) {
      // The 4096-entity buffer lets scanning run ahead of the consumer. Once the buffer is full,
      // sends suspend until entities are taken.
      val entityChannel = Channel<IndexableEntity>(4096)
      val singleCluster = singleCluster(snapshot)
      // The consumer is launched as a child of the withContext scope. The enclosing withContext
      // therefore does not return until indexEntities finishes.
      launch {
        indexEntities(singleCluster, entityChannel, snapshot, uniqueFilePaths)
      }

      withContext(filesIterationContext) {
        scanFileEntities(files, excludedPathsValidator, this@LinearFileIndexer, basePath, entityChannel)
      }
      // The channel is closed only after the scan returns, which marks the end of the stream. The
      // consumer must stop before this withContext can complete.
      entityChannel.close()
    }
  }

  companion object {
    private val logger: MPPLogger = LoggerFactory.create(LinearFileIndexer::class)
  }
}
