/*
 * Indexes a project's files grouped into clusters, either from scratch or as an update against an
 * older snapshot. The full path collects all clusters from the subclass, asks the clustering
 * mediator whether to go on, then indexes them in parallel. The update path builds a snapshot
 * diff, asks the mediator in batches of 32 which clusters can be reused, and reindexes only the
 * rest. A `SnapshotSizeStats` created with zeros is handed to the subclass builder and read
 * afterwards for logging and the mediator's size check. Workers keep separate statistics, which
 * are merged once all of them finish.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.diff.SnapshotDiff
import ai.grazie.code.indexing.index.progess.SnapshotSizeStats
import ai.grazie.code.indexing.index.utils.CpuUsageUtils
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Subclasses supply cluster building, diffing and per-cluster file lookup; this class orders the
 * mediator calls, progress reporting and parallel indexing around them, and passes `processChunk`
 * to the base indexer.
 */
abstract class ClusterFileIndexer(
    indexDescriptor: IndexDescriptor,
    protected val clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters,
    processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit,
) : BaseFileIndexer<Path>(
    indexDescriptor,
    indexerParameters.codeElementProviders,
    indexerParameters.indexableFileProvider,
    indexerParameters.fileSystemProvider,
    indexerParameters.indexingStats,
    indexerParameters.optimizationMode,
    indexerParameters.tracer,
    processChunk,
) {
    /**
     * May be null, so every progress update in this class is made through a safe call.
     */
    private val progressReporter = indexerParameters.progressReporter

    companion object {
        private val logger = LoggerFactory.create(ClusterFileIndexer::class)
    }

    /**
     * The returned flow is collected fully into a list before any indexing starts, so the
     * builder's output must be finite.
     */
    abstract suspend fun buildClusters(
        workingDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitPathsStrategyThreshold: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats
    ): Flow<FileCluster>

    /**
     * Used by updates when changed paths are known; receives the same zeroed stats object as the
     * full build.
     */
    abstract suspend fun buildClusterDiffWithGit(
        workingDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitPathsStrategyThreshold: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>
    ): SnapshotDiff

    /**
     * Used by updates when no changed paths are given, comparing against the previously stored
     * clusters keyed by name.
     */
    abstract suspend fun buildClusterDiffWithoutGit(
        workingDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitPathsStrategyThreshold: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        oldClusters: Map<String, FileClusterDTO>
    ): SnapshotDiff

    /**
     * Called once per cluster, inside a worker's semaphore permit, to get the files that are then
     * indexed.
     */
    abstract fun getFilesForCluster(
        projectDir: Path,
        cluster: FileCluster,
    ): List<NamedFile<Path>>

    /**
     * Full indexing: clustering start is reported before the build, and the mediator's
     * end-of-clustering answer decides whether any file is indexed.
     */
    override suspend fun indexProjectFiles(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ) {
        progressReporter?.reset()
        val snapshot = snapshotExt.asSnapshot()
        clusteringMediator.onClusteringStarted(indexDescriptor, snapshot)

        logger.info {
            "[$idxLabel][${snapshot.repo}] Building clusters..."
        }

        // Starts at zero; the counts logged and sent to the mediator below are whatever the
        // builder writes into it.
        val snapshotSizeStats = SnapshotSizeStats(0, 0, 0)

        // Collecting to a list gives the cluster count up front, so the progress total and the
        // zero check are set before indexing, and the same list is reused for indexing.
        val clustersList = tracer.withSpan("build clusters") {
            buildClusters(
                workingDir = projectDir,
                snapshot = snapshot,
                embWorkspaceProvider = embWorkspaceProvider,
                gitPathsStrategyThreshold = gitPathsThreshold,
                gitLocalFilesProvider = gitLocalFilesProvider,
                snapshotSizeStats = snapshotSizeStats
            ).toList()
        }

        val clustersCount = clustersList.size

        progressReporter?.setTotalClusters(clustersCount)

        logger.info {
            "[$idxLabel][${snapshot.repo}] New clusters for index: ${snapshotSizeStats.clusterCount}, " +
                    "new files for index: ${snapshotSizeStats.totalFilesCount}"
        }

        // With zero clusters the `&&` short-circuits, so `onClusteringFinished` is never called
        // and indexing is skipped. For example, an empty build logs "Skipping indexing after
        // clustering".
        val continueIndexing = try {
            clustersCount > 0 && clusteringMediator.onClusteringFinished(
                indexDescriptor = indexDescriptor,
                snapshot = snapshotExt,
                clusterCount = snapshotSizeStats.clusterCount,
                totalSizeInfo = snapshotSizeStats.toSnapshotSizeInfo()
            )
        } catch (e: HTTPStatusException.ContentTooLarge) {
            // A too-large repository is reported to progress as an `IndexingProcessException`
            // wrapping the HTTP error, and the method returns without indexing or calling
            // `onIndexingFinished`.
            val errorMsg = "Repository is too large for indexing"
            progressReporter?.onError(
                ex = IndexingProcessException(
                    message = errorMsg,
                    cause = e
                )
            )
            logger.error { "[$idxLabel][${snapshot.repo}] $errorMsg: ${e.message}" }
            return
        }

        if (continueIndexing) {
            val fileIndexingStats = indexClusters(
                clustersList = clustersList,
                snapshot = snapshot,
                projectDir = projectDir,
                embWorkspaceProvider = embWorkspaceProvider,
                gitLocalFilesProvider = gitLocalFilesProvider
            )

            tracer.withSpan("on indexing finished") {
                onIndexingFinished(snapshot, fileIndexingStats)
            }
        } else {
            logger.info { "[$idxLabel][${snapshot.repo}] Skipping indexing after clustering" }
        }
    }

    /**
     * Changed paths take precedence: when `relativeDiffPaths` is non-null the git-based diff is
     * used even if `oldClusters` is also given.
     */
    override suspend fun updateProjectIndex(
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
        oldClusters: Map<String, FileClusterDTO>?
    ) {
        val newSnapshot = newSnapshotExt.asSnapshot()
        val bothNull = relativeDiffPaths == null && oldClusters == null
        // Returns before `onClusteringStarted`, so a call with neither input leaves the mediator
        // untouched.
        if (bothNull) {
            logger.error {
                "[$idxLabel][${newSnapshot.repo}] Both relative diff paths and old clusters list are null, can't update index"
            }
            return
        }
        clusteringMediator.onClusteringStarted(indexDescriptor, newSnapshot)
        val snapshotSizeStats = SnapshotSizeStats(0, 0, 0)
        val snapshotDiff: SnapshotDiff = if (relativeDiffPaths == null) {
            // Cannot fail after the check above; it narrows `oldClusters` to non-null for the call
            // below.
            checkNotNull(oldClusters) { "Relative diff paths and old clusters list are both null" }
            tracer.withSpan("build snapshot diff") {
                buildClusterDiffWithoutGit(
                    workingDir = projectDir,
                    snapshot = newSnapshot,
                    embWorkspaceProvider = embWorkspaceProvider,
                    gitPathsStrategyThreshold = gitPathsThreshold,
                    gitLocalFilesProvider = gitLocalFilesProvider,
                    snapshotSizeStats = snapshotSizeStats,
                    oldClusters = oldClusters
                )
            }
        } else {
            tracer.withSpan("build snapshot diff") {
                buildClusterDiffWithGit(
                    workingDir = projectDir,
                    snapshot = newSnapshot,
                    embWorkspaceProvider = embWorkspaceProvider,
                    gitPathsStrategyThreshold = gitPathsThreshold,
                    gitLocalFilesProvider = gitLocalFilesProvider,
                    snapshotSizeStats = snapshotSizeStats,
                    relativeDiffPaths = relativeDiffPaths
                )
            }
        }
        return updateProjectIndexSnapshotDiff(
            snapshotDiff = snapshotDiff,
            oldSnapshot = oldSnapshot,
            newSnapshotExt = newSnapshotExt,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider,
            snapshotSizeStats = snapshotSizeStats
        )
    }

    /**
     * Shared tail of updates: checks the diff with the mediator, reuses what it can, and indexes
     * only the clusters the mediator still reports as needing work.
     */
    private suspend fun updateProjectIndexSnapshotDiff(
        snapshotDiff: SnapshotDiff,
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats
    ) {
        val newSnapshot = newSnapshotExt.asSnapshot()

        logger.info {
            "[$idxLabel][${newSnapshot.repo}] Clusters in diff: fully reuse ${snapshotDiff.fullyReuse.size} clusters, " +
                    "modified ${snapshotDiff.modifiedClusters.size} clusters"
        }

        // Counts both reused and modified clusters, so an update where every cluster is reused
        // still passes the `clustersCount > 0` check.
        val clustersCount = snapshotDiff.fullyReuse.size + snapshotDiff.modifiedClusters.size

        progressReporter?.setTotalClusters(clustersCount)

        // Built directly from the stats fields rather than through `toSnapshotSizeInfo()` as in
        // the full path.
        val totalSizeInfo = SnapshotSizeInfo(
            fileCount = snapshotSizeStats.totalFilesCount,
            totalSizeKb = snapshotSizeStats.totalSizeKB
        )
        val continueIndexing = try {
            clustersCount > 0 && clusteringMediator.onClusteringFinished(
                indexDescriptor = indexDescriptor,
                snapshot = newSnapshotExt,
                clusterCount = clustersCount.toLong(),
                totalSizeInfo = totalSizeInfo
            )
        } catch (e: HTTPStatusException.ContentTooLarge) {
            // Unlike the full path, the HTTP exception is passed to the reporter unwrapped.
            progressReporter?.onError(e)
            logger.error { "[$idxLabel][${newSnapshot.repo}] Repository is too large for indexing: ${e.message}" }
            return
        }

        if (!continueIndexing) {
            logger.info { "[$idxLabel][${newSnapshot.repo}] Skipping indexing after clustering" }
            return
        }

        // Sends cluster ids in batches of 32 and unions the returned ids, which are the clusters
        // that could not be reused. For example, 70 fully reused clusters make three calls of 32,
        // 32 and 6 ids.
        val notReusedClusters: HashSet<String> = snapshotDiff.fullyReuse.chunked(32).flatMapTo(HashSet()) {
            clusteringMediator.reuseClusters(
                indexDescriptor = indexDescriptor,
                newSnapshot = newSnapshot,
                oldRev = oldSnapshot.rev,
                clusterIds = it.toSet()
            )
        }

        // Only clusters the mediator accepted count as done. For example, 70 fully reused clusters
        // with 5 rejected report 65.
        progressReporter?.setClustersIndexed(snapshotDiff.fullyReuse.size - notReusedClusters.size)

        // Trying to reuse modified clusters and not reused clusters from the 'fully reuse' set
        val clustersToTryReuse = snapshotDiff.modifiedClusters + snapshotDiff.fullyReuse
            .associateBy { it.name }
            .filterKeys { it in notReusedClusters }
            .values

        // Again in batches of 32; the union holds the ids that still need reindexing after the
        // mediator tried to reuse them.
        val clustersToReindex: HashSet<String> = clustersToTryReuse.chunked(32)
            .flatMapTo(HashSet()) {
                clusteringMediator.tryReuseClusters(
                    indexDescriptor = indexDescriptor,
                    newSnapshot = newSnapshot,
                    oldRev = oldSnapshot.rev,
                    clusterIds = it.toSet()
                )
            }

        // Matches returned ids back to cluster objects by name; if two clusters share a name,
        // `associateBy` keeps only the last one.
        val filteredModifiedClusters =
            clustersToTryReuse.associateBy { it.name }.filterKeys { it in clustersToReindex }.values

        logger.info {
            "[$idxLabel][${newSnapshot.repo}] Reindexing needed for ${filteredModifiedClusters.size} clusters"
        }

        // Reports the tried clusters that no longer need work. For example, 10 modified plus 5
        // rejected makes 15 tried; if 4 need reindexing, 11 are reported.
        progressReporter?.setClustersIndexed(clustersToTryReuse.size - filteredModifiedClusters.size)

        val fileIndexingStats = indexClusters(
            clustersList = filteredModifiedClusters,
            snapshot = newSnapshot,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider
        )

        tracer.withSpan("on indexing finished") {
            onUpdateIndexFinished(newSnapshot, fileIndexingStats)
        }
    }

    /**
     * Shuffling means workers pick up clusters in random order rather than in the order the
     * builder or diff produced them.
     */
    private suspend fun indexClusters(
        clustersList: Collection<FileCluster>,
        snapshot: Snapshot,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ): FileIndexingStats {
        val clustersShuffled = clustersList.shuffled()

        return indexByCluster(
            snapshot = snapshot,
            clustersShuffled = clustersShuffled,
            basePath = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider
        )
    }

    /**
     * Runs `parseWorkers` coroutines over one tracked cluster sequence, indexes each cluster's
     * files and returns merged statistics.
     */
    private suspend fun indexByCluster(
        snapshot: Snapshot,
        clustersShuffled: List<FileCluster>,
        basePath: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ): FileIndexingStats {
        // A concurrent set shared by all workers and passed to every `indexFiles` call; its final
        // size replaces the merged `filesProcessed` count.
        val uniqueFilePaths = Collections.newSetFromMap(ConcurrentHashMap<Path, Boolean>())

        val excludedPathsValidator = ExcludedPathsValidator(
            fileSystemProvider = fileSystemProvider,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider
        )

        // Receives the same shuffled order that the workers iterate, so cluster indexes reported
        // to it line up.
        val processingTracker = ClusterProcessingTracker(
            logLabel = idxLabel,
            clustersToProcess = clustersShuffled.asSequence(),
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            progressReporter = progressReporter,
            tracer = tracer
        )

        // The split between cluster workers and embedding workers comes from the optimization
        // mode; embedding workers are only forwarded to `indexFiles`.
        val (parseWorkers, embeddingWorkers) = CpuUsageUtils.getOptimalWorkerCount(optimizationMode)

        logger.info {
            "[$idxLabel][${snapshot.repo}] Using $parseWorkers cluster workers and $embeddingWorkers embedding workers"
        }

        // Each worker writes to its own stats slot by `workerId`, so no stats object is shared
        // between coroutines.
        val statsPerWorker = Array(parseWorkers) { FileIndexingStats() }

        tracer.spannedScope(name = "Processing clusters") {
            coroutineScope {
                // The number of permits equals the number of worker coroutines launched below.
                val semaphore = Semaphore(permits = parseWorkers)
                // All workers iterate this one wrapped sequence.
                val workerSequence = processingTracker.wrapAsTrackedMapJob(
                    sequence = clustersShuffled.asSequence().withIndex()
                )
                repeat(parseWorkers) { workerId ->
                    launch {
                        // Each worker keeps taking elements until the sequence is exhausted;
                        // `coroutineScope` returns only after every worker has finished.
                        for (indexedCluster in workerSequence) {
                            val cluster = indexedCluster.value
                            // Reported before taking a permit, while `onNewClusterProcessed` below
                            // is reported only once the permit is held.
                            processingTracker.onNewClusterProcessing(
                                clusterIndex = indexedCluster.index,
                                clusterId = cluster.name
                            )
                            semaphore.withPermit {
                                processingTracker.onNewClusterProcessed(cluster)
                                val filesInCluster = getFilesForCluster(
                                    projectDir = basePath,
                                    cluster = cluster
                                )
                                indexFiles(
                                    files = filesInCluster,
                                    basePath = basePath,
                                    snapshot = snapshot,
                                    stats = statsPerWorker[workerId],
                                    workerId = workerId,
                                    embeddingWorkers = embeddingWorkers,
                                    cluster = cluster,
                                    uniqueFilePaths = uniqueFilePaths,
                                    pathsValidator = excludedPathsValidator
                                )
                            }
                        }
                    }
                }
            }
        }
        // Runs after every worker has finished, so the tracker is flushed to the mediator once per
        // indexing run.
        processingTracker.flush(clusteringMediator)

        logger.info {
            "[$idxLabel][${snapshot.repo}] Total number of processed files with non-empty indexable elements: " +
                    "${uniqueFilePaths.size}"
        }

        // `reduce` throws on an empty array, so this relies on `parseWorkers` being at least 1.
        val statTotal = statsPerWorker.reduce { a, b -> a.merge(b) }

        logger.info {
            "[$idxLabel][${snapshot.repo}] Total processed ${statTotal.bytesProcessed} bytes and ${statTotal.locProcessed} lines"
        }
        // Overwritten with the unique path count, so a file indexed through two clusters is
        // counted once.
        statTotal.filesProcessed = uniqueFilePaths.size

        return statTotal
    }
}
