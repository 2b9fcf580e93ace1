/*
 * Indexes a project snapshot in file clusters and reports each stage to the clustering mediator,
 * which can veto indexing once it knows the cluster and size totals. A full run builds every
 * cluster and then indexes them. An update first derives a SnapshotDiff, either from git-changed
 * paths or by comparing fresh cluster nodes with stored clusters. It then asks the mediator to
 * reuse clusters from the old revision and indexes only those that still need it. Each run creates
 * its own SnapshotSizeStats, which the cluster builder fills as a side effect and which is read
 * only after building finishes. Mediator calls follow a fixed order: onClusteringStarted, then
 * onClusteringFinished as the gate, then onIndexingFinished.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.FileClusterBuilderImpl
import ai.grazie.code.indexing.index.cluster.diff.FileClusterDiffBuilder
import ai.grazie.code.indexing.index.cluster.diff.SnapshotDiff
import ai.grazie.code.indexing.index.progess.SnapshotSizeStats
import ai.grazie.code.indexing.index.utils.CpuUsageUtils
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledReason
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.code.indexing.types.JVMNamedFile
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Cluster-level indexer over local paths; the chunk processing, providers and tracing are passed
 * through to BaseFileIndexer, and this class adds cluster building, diffing, reuse and the worker
 * pool.
 */
class ClusterFileIndexer(
    indexDescriptor: IndexDescriptor,
    internal val clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters<Path>,
    processChunk: (suspend (FileCluster, List<IndexableEntity>) -> Unit),
) : BaseFileIndexer<Path>(
    indexDescriptor,
    indexerParameters.entityProviders,
    indexerParameters.indexableFileProvider,
    indexerParameters.fileSystemProvider,
    indexerParameters.indexingStats,
    indexerParameters.optimizationMode,
    indexerParameters.tracer,
    indexerParameters.fileChunkingHook,
    processChunk,
) {
    internal val languageProvider: EmbLanguageProvider<Path> = indexerParameters.languageProvider
    /**
     * Nullable, so every progress call is a safe call and a run works the same without a reporter.
     */
    private val progressReporter = indexerParameters.progressReporter

    override suspend fun indexProjectFiles(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    ) {
        // Clears counters left by an earlier run before any totals are set.
        progressReporter?.reset()
        val snapshot = snapshotExt.asSnapshot()
        clusteringMediator.onClusteringStarted(indexDescriptor, snapshot)

        logger.info { "[$idxLabel][${snapshot.repo}] Building clusters..." }
        // Starts at zero; the cluster builder adds to it while the flow is collected, so the log
        // and the mediator call below see final values only after toList returns.
        val snapshotSizeStats = SnapshotSizeStats(0L, 0L, 0L)
        val clustersList = try {
            tracer.withSpan("build clusters") {
                // toList collects the whole flow, so the total count is known before indexing and
                // the list can be shuffled later; an IndexingCancelledException raised during
                // collection is caught below.
                buildClusters(
                            projectDir,
                            snapshot,
                            embWorkspaceProvider,
                            dynamicTreeSizeThreshold,
                            gitLocalFilesProvider,
                            snapshotSizeStats
                        ).toList()
            }
        } catch (exception: IndexingCancelledException) {
            // A cancelled build is reported and the run ends without onClusteringFinished or
            // onIndexingFinished being called.
            progressReporter?.onCancelled(exception)
            return
        }

        val clustersCount = clustersList.size
        progressReporter?.setTotalClusters(clustersCount)

        logger.info { "[$idxLabel][${snapshot.repo}] New clusters for index: ${snapshotSizeStats.clusterCount}, new files for index: ${snapshotSizeStats.totalFilesCount}" }

        // Short-circuits on zero clusters, so the mediator is not asked at all and indexing is
        // skipped, as it is when the mediator returns false.
        val shouldIndex = try {
            (clustersCount > 0) && clusteringMediator.onClusteringFinished(indexDescriptor, snapshotExt, snapshotSizeStats.clusterCount, snapshotSizeStats.toSnapshotSizeInfo())
        } catch (e: HTTPStatusException.ContentTooLarge) {
            // A ContentTooLarge response from the mediator becomes a REPO_TOO_BIG cancellation for
            // the reporter rather than a thrown error.
            val message = "Repository is too large for indexing"
            progressReporter?.onCancelled(IndexingCancelledException(message, IndexingCancelledReason.REPO_TOO_BIG))
            logger.error { "[$idxLabel][${snapshot.repo}] $message: ${e.message}" }
            return
        }

        if (!shouldIndex) {
            logger.info { "[$idxLabel][${snapshot.repo}] Skipping indexing after clustering" }
            return
        }

        val fileIndexingStats = indexClusters(clustersList, snapshot, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
        tracer.withSpan("on indexing finished") {
            // Sent only after every worker has finished and the tracker has been flushed inside
            // indexClusters.
            clusteringMediator.onIndexingFinished(indexDescriptor, snapshot, fileIndexingStats.toSnapshotProcessedInfo())
        }
    }

    /**
     * Needs either git diff paths or stored clusters; when both are given, the diff paths are used
     * and the stored clusters are ignored.
     */
    override suspend fun updateProjectIndex(
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>?,
        oldClusters: Map<String, FileClusterDTO>?,
    ) {
        val newSnapshot = newSnapshotExt.asSnapshot()

        // Returns before onClusteringStarted, so the mediator sees nothing for this revision.
        if (relativeDiffPaths == null && oldClusters == null) {
            logger.error { "[$idxLabel][${newSnapshot.repo}] Both relative diff paths and old clusters list are null, can't update index" }
            return
        }

        clusteringMediator.onClusteringStarted(indexDescriptor, newSnapshot)

        val snapshotSizeStats = SnapshotSizeStats(0L, 0L, 0L)
        // Without git paths, freshly built cluster nodes are compared with the stored clusters;
        // with them, only the changed paths drive the diff.
        val diff = if (relativeDiffPaths == null) {
            if (oldClusters != null) {
                tracer.withSpan("build snapshot diff") {
                    buildClusterDiffWithoutGit(
                        projectDir,
                        newSnapshot,
                        embWorkspaceProvider,
                        dynamicTreeSizeThreshold,
                        gitLocalFilesProvider,
                        snapshotSizeStats,
                        oldClusters
                    )
                }
            } else {
                error("Relative diff paths and old clusters list are both null")
            }
        } else {
            tracer.withSpan("build snapshot diff") {
                buildClusterDiffWithGit(
                    projectDir,
                    newSnapshot,
                    embWorkspaceProvider,
                    dynamicTreeSizeThreshold,
                    gitLocalFilesProvider,
                    snapshotSizeStats,
                    relativeDiffPaths
                )
            }
        }

        updateProjectIndexSnapshotDiff(
            diff,
            oldSnapshot,
            newSnapshotExt,
            projectDir,
            embWorkspaceProvider,
            gitLocalFilesProvider,
            snapshotSizeStats
        )
    }

    /**
     * Applies a diff in two reuse passes and indexes only what neither pass could reuse.
     */
    private suspend fun updateProjectIndexSnapshotDiff(
        snapshotDiff: SnapshotDiff,
        oldSnapshot: Snapshot,
        newSnapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
    ) {
        val newSnapshot = newSnapshotExt.asSnapshot()

        logger.info { "[$idxLabel][${newSnapshot.repo}] Clusters in diff: fully reuse ${snapshotDiff.fullyReuse.size} clusters, modified ${snapshotDiff.modifiedClusters.size} clusters" }

        // Fully reused and modified clusters both count toward the total; for example, 70 reusable
        // plus 12 modified gives 82.
        val clustersCount = snapshotDiff.fullyReuse.size + snapshotDiff.modifiedClusters.size
        progressReporter?.setTotalClusters(clustersCount)

        // Only files and size are taken from the stats here; the cluster count sent to the
        // mediator comes from the diff instead.
        val snapshotSizeInfo = SnapshotSizeInfo(snapshotSizeStats.totalFilesCount, snapshotSizeStats.totalSizeKB)

        val shouldIndex = try {
            (clustersCount > 0) && clusteringMediator.onClusteringFinished(indexDescriptor, newSnapshotExt, clustersCount.toLong(), snapshotSizeInfo)
        } catch (e: HTTPStatusException.ContentTooLarge) {
            // Unlike a full run, this case is reported as an error, not as a cancellation.
            progressReporter?.onError(e)
            logger.error { "[$idxLabel][${newSnapshot.repo}] Repository is too large for indexing: ${e.message}" }
            return
        }

        if (!shouldIndex) {
            logger.info { "[$idxLabel][${newSnapshot.repo}] Skipping indexing after clustering" }
            return
        }

        // reuseClusters returns the names it could not reuse, in batches of 32; for example, 70
        // clusters become calls with 32, 32 and 6.
        val notReused = mutableSetOf<String>()
        snapshotDiff.fullyReuse.chunked(32).forEach { chunk ->
                val reused = clusteringMediator.reuseClusters(indexDescriptor, newSnapshot, oldSnapshot.rev, chunk.toSet())
                notReused.addAll(reused)
            }
        // The reuse count is the clusters offered minus those refused; for example, 70 offered and
        // 5 refused gives 65.
        progressReporter?.setClustersReused(snapshotDiff.fullyReuse.size - notReused.size)

        // Keeps the fully-reusable clusters whose names were refused; if two clusters share a
        // name, associateBy keeps only the last one.
        val reusedClusters = snapshotDiff.fullyReuse.associateBy { it.name }.filterKeys { it in notReused }
        // Refused clusters join the modified ones for a second, partial-reuse attempt.
        val tryReuse = snapshotDiff.modifiedClusters + reusedClusters.values

        val reindexNeededIds = mutableSetOf<String>()
        // tryReuseClusters returns the names that still need indexing, again in batches of 32.
        tryReuse.chunked(32).forEach { chunk ->
                val needIndexing = clusteringMediator.tryReuseClusters(indexDescriptor, newSnapshot, oldSnapshot.rev, chunk.toSet())
                reindexNeededIds.addAll(needIndexing)
            }

        val reindexNeeded = tryReuse.associateBy { it.name }.filterKeys { it in reindexNeededIds }.values
        logger.info { "[$idxLabel][${newSnapshot.repo}] Reindexing needed for ${reindexNeeded.size} clusters" }
        // Clusters handled by the second pass are those not returned for reindexing; for example,
        // 17 tried and 4 returned gives 13.
        progressReporter?.setClustersReused(tryReuse.size - reindexNeeded.size)

        val fileIndexingStats = indexClusters(reindexNeeded, newSnapshot, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
        tracer.withSpan("on indexing finished") {
            clusteringMediator.onIndexingFinished(indexDescriptor, newSnapshot, fileIndexingStats.toSnapshotProcessedInfo())
        }
    }

    /**
     * Indexes clusters in random order rather than in the order the builder produced them.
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
            snapshot,
            clustersShuffled,
            projectDir,
            embWorkspaceProvider,
            gitLocalFilesProvider,
        )
    }

    /**
     * Returns a cold flow; the builder scans files only when the flow is collected, and the stats
     * fill in during that collection.
     */
    suspend fun buildClusters(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
    ): Flow<FileCluster> = FileClusterBuilderImpl(
        indexDescriptor,
        snapshot,
        projectDir,
        fileSystemProvider,
        embWorkspaceProvider,
        clusterSize,
        indexingStats,
        trackProgress = true,
        gitLocalFilesProvider,
        snapshotSizeStats,
        optimizationMode
    ).buildClusters()

    /**
     * Gives the builder the changed paths, builds the cluster tree, and lets the diff builder turn
     * its roots into reuse and modified sets.
     */
    suspend fun buildClusterDiffWithGit(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>
    ): SnapshotDiff {
        val impl = FileClusterBuilderImpl(
            indexDescriptor,
            snapshot,
            projectDir,
            fileSystemProvider,
            embWorkspaceProvider,
            clusterSize,
            indexingStats,
            trackProgress = true,
            gitLocalFilesProvider,
            snapshotSizeStats,
            optimizationMode,
            relativeDiffPaths,
        )

        val roots = impl.buildClusterTree()
        return FileClusterDiffBuilder().buildClusterDiffFromGitDiff(roots)
    }

    suspend fun buildClusterDiffWithoutGit(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        existingClusters: Map<String, FileClusterDTO>
    ): SnapshotDiff {
        val clusterBuilder = FileClusterBuilderImpl(
            indexDescriptor,
            snapshot,
            projectDir,
            fileSystemProvider,
            embWorkspaceProvider,
            clusterSize,
            indexingStats,
            trackProgress = true,
            gitLocalFilesProvider,
            snapshotSizeStats,
            optimizationMode,
        )
        // Collected into a list because the nodes are used twice: once to find roots and once as
        // the set passed to the diff.
        val nodes = clusterBuilder.buildClusterNodes().toList()
        val roots = clusterBuilder.getRootNodes(nodes)
        return FileClusterDiffBuilder().buildClusterDiffFromClusters(nodes.toSet(), roots, existingClusters)
    }

    /**
     * Cluster paths are relative; each one is converted to the system separator and resolved
     * against the base path.
     */
    fun getFilesForCluster(basePath: Path, cluster: FileCluster): List<NamedFile<Path>> {
        return cluster.paths.paths.map { path ->
            JVMNamedFile(basePath.resolve(FileUtils.toSystemSpecificPath(path)))
        }
    }

    /**
     * Runs a fixed pool of workers that pull clusters from a shared tracker until it is empty,
     * then merges their stats.
     */
    private suspend fun indexByCluster(
        snapshot: Snapshot,
        clustersShuffled: List<FileCluster>,
        basePath: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    ): FileIndexingStats {
        // A thread-safe set shared by all workers; its final size becomes filesProcessed, so a
        // path seen by several workers is counted once.
        val uniqueFilePaths = Collections.newSetFromMap<String>(ConcurrentHashMap())
        val excludedPathsValidator = ExcludedPathsValidator(fileSystemProvider, embWorkspaceProvider, gitLocalFilesProvider)
        // Hands out clusters from the shuffled sequence one at a time and records completions; it
        // must be flushed after all workers stop.
        val processingTracker = ClusterProcessingTracker(
            idxLabel, clustersShuffled.asSequence(), indexDescriptor, snapshot, progressReporter, tracer
        )

        // Splits parallelism into cluster workers and embedding workers per cluster, both based on
        // the optimization mode.
        val (clusterWorkerCount, embeddingWorkerCount) = CpuUsageUtils.getOptimalWorkerCount(optimizationMode)
        logger.info { "[$idxLabel][${snapshot.repo}] Using $clusterWorkerCount cluster workers and $embeddingWorkerCount embedding workers" }

        // One stats slot per worker, written only by that worker, so no stats object is shared
        // across coroutines.
        val statsPerWorker = Array(clusterWorkerCount) { FileIndexingStats() }
        tracer.spannedScope("Processing clusters") {
            // coroutineScope waits for every worker, and rethrows a worker failure, before the
            // flush below runs.
            coroutineScope {
                repeat(clusterWorkerCount) { workerId ->
                    launch(
                        (Dispatchers.IO + CoroutineName("ClusterWorker-$workerId-${snapshot.rev}-for-${indexDescriptor.index}"))
                    ) {
                        while (true) {
                            // A null cluster means the tracker is empty and this worker stops.
                            val cluster = processingTracker.takeNextCluster() ?: break
                            val files = getFilesForCluster(basePath, cluster)
                            // Files under a cluster subtree are filtered before mapping; each
                            // produced chunk goes to processChunk with its cluster, and the
                            // returned stats go to this worker's slot and to the tracker.
                            mapFilesParallel(
                                filterClusterSubTree(basePath, files.toMutableList(), embWorkspaceProvider),
                                basePath,
                                fileSystemProvider,
                                embWorkspaceProvider,
                                embeddingWorkerCount,
                                uniqueFilePaths,
                                { processState("indexing") },
                                excludedPathsValidator,
                                indexDescriptor
                            ) { processChunk(cluster, it) }
                                .let { statsPerWorker[workerId].merge(it); processingTracker.onClusterCompleted(cluster, it) }
                        }
                    }
                }
            }
        }

        // Runs once, after all workers have finished, and passes the tracked completions on to the
        // mediator.
        processingTracker.flush(clusteringMediator)

        logger.info { "[$idxLabel][${snapshot.repo}] Total number of processed files with non-empty indexable elements: ${uniqueFilePaths.size}" }

        // reduce on an array throws when it is empty, so at least one cluster worker is required;
        // the sum is taken from what merge returns.
        val statTotal = statsPerWorker.reduce { totalStat, workerStat ->
            totalStat.merge(workerStat)
        }

        logger.info { "[$idxLabel][${snapshot.repo}] Total processed ${statTotal.bytesProcessed} bytes and ${statTotal.locProcessed} lines" }

        // Replaces the summed per-worker file count with the number of unique paths.
        statTotal.filesProcessed = uniqueFilePaths.size
        return statTotal
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
