/*
 * Drives indexing of one repository snapshot and sends the resulting chunks to an indexing server.
 * `indexProject` first rejects oversized user repositories, then launches a job that skips
 * orphaned revisions, builds a `FileIndexer` and chooses between a full index, a git-diff update
 * and a cluster-based update. The choice depends on whether a completed earlier snapshot exists.
 * The `FileIndexer`'s per-cluster callback reaches `processChunksOnServer`, which attaches
 * optional file summaries and uploads the chunks. The `indexingJob` and `progressReporter` fields
 * are shared with `cancelIndexing` and the mediator wrappers, so `indexProject` must set the
 * reporter before the indexer is built.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.IndexableFileProviderImpl
import ai.grazie.code.indexing.index.cluster.EmptyClusteringMediator
import ai.grazie.code.indexing.index.cluster.FileClusterBuilderLimits
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.progess.IndexingProgressClusteringMediatorWrapper
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledReason
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.types.utils.indexAliasByDescriptor
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.model.cloud.paging.IterablePage
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * Implements `InternalFileIndexingClient` over `Path`; `dryRun` builds the same pipeline but uses
 * an empty clustering mediator and never uploads chunks.
 */
class DefaultInternalFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val searchClient: SearchClient,
    private val indexDescriptor: IndexDescriptor,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>,
    private val indexingStats: IndexingStats?,
    private val readFromGitRevision: Boolean,
    private val indexableFileProvider: IndexableFileProvider<Path> = IndexableFileProviderImpl,
    private val metaProvider: ChunkMetadataProvider? = null,
    private val indexJobParams: IndexJobParams? = null,
    private val optimizationMode: OptimizationMode,
    val dryRun: Boolean = false,
    val fileChunkingHook: suspend (virtualPath: Path, chunks: List<IndexableEntity>) -> Unit = { _, _ -> },
) : InternalFileIndexingClient<Path> {
    // The job launched by the latest `indexProject` call; a new call cancels it, and
    // `cancelIndexing` cancels it while it is active.
    private var indexingJob: Job? = null
    // Reporter of the latest `indexProject` call, read by the mediator wrapper, the update paths
    // and `cancelIndexing` rather than passed to them.
    private var progressReporter: IndexingProgressReporter? = null

    // Because of `coroutineScope`, this suspends until the launched job completes, and a failure
    // inside the job propagates to the caller.
    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean,
    ) = coroutineScope {
        // Must be assigned before `buildFileIndexer` runs, since `wrapWithProgressReporter` reads
        // this field and not the parameter.
        this@DefaultInternalFileIndexingClient.progressReporter = progressReporter
        progressReporter?.reset()

        // Throws `IndexingCancelledException` before any job is launched, so an oversized
        // repository leaves the previous job untouched.
        checkRepositorySizeLimit(snapshotExt)

        val snapshot = snapshotExt.asSnapshot()

        // Cancels a job that an earlier, overlapping call may still be running.
        indexingJob?.cancel()
        val job = launch {
            // The orphan check runs only with git enabled and providers present; returning ends
            // the job without indexing anything.
            if (isGitEnabled && gitProviders != null &&
                isOrphanedRevision(snapshotExt, projectDir, gitProviders, progressReporter)
            ) {
                return@launch
            }

            // Git providers are passed only when both `isGitEnabled` and `readFromGitRevision`
            // hold; otherwise null is passed.
            val gitLocalFilesProvider = GitLocalFilesProvider(
                projectDir,
                gitProviders.takeIf { isGitEnabled && readFromGitRevision },
                snapshot.rev,
            )
            val fileIndexer =
                buildFileIndexer(snapshot, gitLocalFilesProvider, progressReporter, dryRun, fileChunkingHook)

            // Revisions are sorted newest first, so the first one is the closest base for an incremental update
            val previousIndexed = findPreviousIndexedRevisions(indexDescriptor, snapshotExt).firstOrNull()
            // No previous revision means a full index. With `useGitDiff` and usable git, only the
            // diffed paths are updated. Anything else, for example `useGitDiff` true but
            // `isGitEnabled` false, falls to the update that compares old clusters.
            when {
                previousIndexed == null ->
                    fileIndexer.indexProject(snapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
                useGitDiff && isGitEnabled && gitProviders != null ->
                    updateProjectFilesWithGitDiff(
                        projectDir,
                        snapshotExt,
                        embWorkspaceProvider,
                        gitProviders,
                        fileIndexer,
                        gitLocalFilesProvider,
                        previousIndexed
                    )
                else ->
                    updateProjectFilesWithoutGitDiff(
                        projectDir,
                        snapshotExt,
                        embWorkspaceProvider,
                        fileIndexer,
                        gitLocalFilesProvider,
                        previousIndexed
                    )
            }
        }
        // `launch` returns immediately, so the job is stored while `coroutineScope` is still
        // waiting for it, letting `cancelIndexing` reach the running job.
        indexingJob = job
    }

    private suspend fun isOrphanedRevision(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        gitProviders: EmbGitProviders<Path>,
        progressReporter: IndexingProgressReporter?
    ): Boolean {
        // A null result from `callGitSafely` counts as not orphaned, so a failed git call lets
        // indexing proceed.
        val isOrphaned = GitLogUtils.callGitSafely(
            "Failed to check if revision ${snapshotExt.rev} is from an orphaned branch",
            progressReporter?.getProgressListener()
        ) {
            gitProviders.isOrphanedRevision(projectDir, snapshotExt.rev)
        } ?: false

        if (isOrphaned) {
            logger.info { "Revision ${snapshotExt.rev} belongs to an orphaned branch, skipping indexing" }
            // Signals completion so progress listeners do not wait on a job that indexed nothing.
            progressReporter?.indexingFinished()
        }
        return isOrphaned
    }

    // Only snapshots of indexer type `USER` are size-checked; other types return immediately.
    private suspend fun checkRepositorySizeLimit(snapshotExt: SnapshotExtended) {
        if (snapshotExt.indexerType != SnapshotIndexerType.USER) return

        val indexAlias = indexAliasByDescriptor(indexDescriptor)
        // A failed lookup is logged and treated like a missing index, so search errors never block
        // indexing; no index or no snapshots also returns here.
        val snapshots = try {
            searchClient.getIndices(snapshotExt.repo, indexAlias)
                .firstOrNull()
                ?.snapshots
        } catch (e: Exception) {
            logger.warn(e) { "Failed to check repository size for early rejection, proceeding with indexing" }
            null
        } ?: return

        // An empty snapshot list gives null from `maxOfOrNull` and skips the check.
        val maxExistingClusters = snapshots.maxOfOrNull { it.clusters } ?: return

        val threshold = FileClusterBuilderLimits.maxClustersUserMode
        // The comparison is strict: if the threshold were 50, a snapshot with 50 clusters proceeds
        // and one with 51 throws `REPO_TOO_BIG`.
        if (maxExistingClusters > threshold) {
            logger.info {
                "Repository ${snapshotExt.repo} has $maxExistingClusters clusters in existing snapshot, " +
                    "exceeding threshold of $threshold. Skipping indexing."
            }
            throw IndexingCancelledException(
                "Repository is too large for indexing: existing snapshot has $maxExistingClusters clusters " +
                    "(threshold: $threshold)",
                IndexingCancelledReason.REPO_TOO_BIG
            )
        }
    }

    // Returns revisions of completed snapshots sorted by start time, newest first, or an empty
    // list when this exact descriptor is not among the alias's descriptors for its version.
    private suspend fun findPreviousIndexedRevisions(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended
    ): List<String> {
        val indexAlias = indexAliasByDescriptor(indexDescriptor)
        val indexDescriptors = searchClient.getIndexDescriptors(indexAlias, indexDescriptor.version)
        val previousIndexedRevisions = if (!indexDescriptors.contains(indexDescriptor)) {
            emptySet()
        } else {
            val repo = snapshot.repo
            // Parsed as `(ossParams != null) == isOss`: with OSS params only OSS repositories'
            // snapshots are kept, without them only non-OSS ones.
            searchClient.getCompletedSnapshots(indexDescriptor, repo)
                .filter { indexJobParams?.ossParams != null == it.repository.isOss }
                .sortedByDescending { it.snapshot.startTime }
        }
        return previousIndexedRevisions.map { it.snapshot.rev }
    }

    // Incremental update limited to files changed between the previous indexed revision and the
    // current one.
    private suspend fun updateProjectFilesWithGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        previousIndexed: String
    ) {
        val snapshot = snapshotExt.asSnapshot()
        logger.info { "Previous revision found $previousIndexed, calculating diff" }

        val diffPaths = getDiffPaths(
            projectDir,
            snapshot,
            gitProviders,
            previousIndexed,
            progressReporter?.getProgressListener()
        )

        // Null means the git diff failed, and the update falls back to loading the old clusters
        // instead.
        if (diffPaths != null) {
            logger.info { "Changed files in diff: ${diffPaths.size}" }
            logger.info { "Indexing project with git" }

            // Only `diffPaths` are reindexed, so no old clusters are loaded or passed.
            fileIndexer.updateProjectIndex(
                oldSnapshot = Snapshot(snapshot.repo, previousIndexed),
                snapshot = snapshotExt,
                projectDir = projectDir,
                embWorkspaceProvider = embWorkspaceProvider,
                gitLocalFilesProvider = gitLocalFilesProvider,
                filePathsToReindex = diffPaths,
                oldClusters = null
            )
        } else {
            logger.warn { "Failed to calculate diff paths, indexing without git diff" }
            updateProjectFilesWithoutGitDiff(
                projectDir,
                snapshotExt,
                embWorkspaceProvider,
                fileIndexer,
                gitLocalFilesProvider,
                previousIndexed
            )
        }
    }

    // Update without a path list: the previous snapshot's clusters are passed to the indexer in
    // place of changed paths.
    private suspend fun updateProjectFilesWithoutGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        previousIndexed: String
    ) {
        val oldSnapshot = Snapshot(snapshotExt.repo, previousIndexed)
        // On any load failure this is an empty map, so the update still runs, just without old
        // clusters.
        val oldClusters = loadOldClusters(oldSnapshot, indexingClient, progressReporter?.getProgressListener())
        logger.info { "Indexing project without git" }
        fileIndexer.updateProjectIndex(
            oldSnapshot = oldSnapshot,
            snapshot = snapshotExt,
            projectDir = projectDir,
            embWorkspaceProvider = embWorkspaceProvider,
            gitLocalFilesProvider = gitLocalFilesProvider,
            filePathsToReindex = null,
            oldClusters = oldClusters
        )
    }

    // Changed paths relative to the project between the two revisions, or null when the git call
    // fails inside `callGitSafely`.
    private suspend fun getDiffPaths(
        projectDir: Path,
        snapshot: Snapshot,
        gitProviders: EmbGitProviders<Path>,
        previousIndexed: String,
        eventListener: IndexingEventListener?,
    ): Set<EmbNormalizedRelativePath<Path>>? =
        GitLogUtils.callGitSafely(
            "Failed to calculate diff for $previousIndexed and ${snapshot.rev}",
            eventListener
        ) {
            gitProviders.diffPaths(projectDir, previousIndexed, snapshot.rev, fileSystemProvider)
        }

    // Pages through all clusters of the old snapshot 1000 at a time and keys them by cluster id,
    // so a repeated id keeps the later copy.
    private suspend fun loadOldClusters(
        oldSnapshot: Snapshot,
        indexingClient: IndexingClient,
        eventListener: IndexingEventListener?
    ): Map<String, FileClusterDTO> {
        val oldClusters = mutableMapOf<String, FileClusterDTO>()

        try {
            // The first request starts from the beginning of the list; each later one uses the
            // last cluster of the previous page as its cursor.
            var clustersPage =
                indexingClient.getClusters(indexDescriptor, oldSnapshot, IterablePage.start(1000))
            for (cluster in clustersPage.values) {
                oldClusters[cluster.id] = cluster
            }

            // For example, 2500 clusters take three requests of 1000, 1000 and 500, ending when
            // `hasNext` is false.
            while (clustersPage.hasNext) {
                clustersPage = indexingClient.getClusters(
                    indexDescriptor,
                    oldSnapshot,
                    IterablePage(clustersPage.values.last(), 1000)
                )
                for (cluster in clustersPage.values) {
                    oldClusters[cluster.id] = cluster
                }
            }

            logger.info { "[$oldSnapshot][$indexDescriptor] Loaded ${oldClusters.size} clusters from server" }
        } catch (e: Exception) {
            // Rethrown so job cancellation stops the update instead of being reported as a server
            // warning.
            if (e is CancellationException) throw e
            val errorMessage = "Failed to load old clusters for $oldSnapshot: ${e.message}"
            logger.warn { errorMessage }
            eventListener?.onWarning(IndexingServerException(errorMessage, e))
            // Clusters gathered from earlier pages are discarded; a partial map is never returned.
            return emptyMap()
        }

        return oldClusters
    }

    // Wires document, entity and clustering providers into a `FileIndexer` whose callback uploads
    // each finished cluster's entities.
    private fun buildFileIndexer(
        snapshot: Snapshot,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        progressReporter: IndexingProgressReporter?,
        dryRun: Boolean,
        fileChunkingHook: suspend (virtualPath: Path, chunks: List<IndexableEntity>) -> Unit,
    ): FileIndexer<Path> {
        // Document reads are routed through `gitLocalFilesProvider`, so the indexer sees files
        // through it rather than straight from `documentProvider`.
        val localDocumentProvider =
            GitLocalFilesDocumentProvider(documentProvider, gitLocalFilesProvider)

        // One entity provider per factory, in the factories' order, all sharing the same language,
        // document and file system providers.
        val entityProviders = indexableEntityProviderFactories.map { factory ->
            factory.create(languageProvider, localDocumentProvider, fileSystemProvider)
        }

        // In dry-run mode no server mediator is created, and the callback below also skips
        // uploading.
        val clusteringMediator = if (dryRun) {
            EmptyClusteringMediator.wrapWithProgressReporter()
        } else {
            // The server mediator is wrapped first with OSS file copying and then with progress
            // reporting, so the progress wrapper is outermost.
            IndexingClientClusteringMediator(indexingClient, progressReporter?.getProgressListener())
                .wrapWithCopyOssFiles()
                .wrapWithProgressReporter()
        }

        return FileIndexerFactory.createFileIndexer(
            indexDescriptor = indexDescriptor,
            clusteringMediator = clusteringMediator,
            params = IndexerParameters(
                entityProviders = entityProviders,
                indexableFileProvider = indexableFileProvider,
                fileSystemProvider = fileSystemProvider,
                indexingStats = indexingStats,
                progressReporter = progressReporter,
                optimizationMode = optimizationMode,
                tracer = EmptyTelemetryTracer,
                languageProvider = languageProvider,
                fileChunkingHook = fileChunkingHook,
            ),
            callback = { cluster: FileCluster, entities: List<IndexableEntity> ->
                if (!dryRun) {
                    // Runs once per cluster that the indexer hands to the callback, with that
                    // cluster's entities.
                    processChunksOnServer(snapshot, cluster, entities)
                }
            }
        )
    }

    // Without OSS parameters the mediator is returned unchanged.
    private fun ClusteringMediator.wrapWithCopyOssFiles(): ClusteringMediator =
        indexJobParams?.ossParams?.let { params ->
            CopyOssFilesClusteringMediatorWrapper(this, params.ossFileStorage, documentProvider, params.projectDir)
        } ?: this

    // Reads the `progressReporter` field, so this returns the mediator unchanged until
    // `indexProject` has set a reporter.
    private fun ClusteringMediator.wrapWithProgressReporter(): ClusteringMediator =
        progressReporter?.let { IndexingProgressClusteringMediatorWrapper(this, it) } ?: this

    /**
     * Indexes the chunks on the server and updates the cluster's indexed chunk count
     */
    internal suspend fun processChunksOnServer(
        snapshot: Snapshot,
        cluster: FileCluster,
        entities: List<IndexableEntity>,
    ) {
        // With no metadata provider the map is empty and every chunk is sent without a summary.
        val chunkIdToMetadata = metaProvider?.metaForChunks(entities.map { it.id }) ?: mapOf()
        val (vectorFetchedIn, chunkSample) = indexingClient.indexChunks(
            indexDescriptor,
            snapshot,
            cluster.name,
            entities.map { chunk ->
                val metaStr = chunkIdToMetadata[chunk.id]
                // Only `IndexableChunk` entities that have metadata get a `FileSummary` entry; all
                // others are sent as they are.
                val chunkWithMeta = if (chunk is IndexableChunk && metaStr != null) {
                    chunk.withMeta(mapOf(MetaKey.FileSummary to metaStr))
                } else {
                    chunk
                }

                ItemToIndex(
                    chunkWithMeta.indexableContent,
                    chunkWithMeta.id.sourcePosition,
                    chunkWithMeta.targetIndexItemType,
                )
            }
        )
        // Adds every entity sent, with or without metadata, and only after `indexChunks` returns;
        // if it throws, the count is not updated.
        cluster.indexedChunkCount.addAndGet(entities.size)
        // Stats receive the server's vector fetch time and chunk sample only when `indexingStats`
        // is non-null.
        indexingStats?.reportVectorFetchingTimeDelta(vectorFetchedIn)
        indexingStats?.chunksSample(chunkSample)
    }

    // Returns true only when an active job was cancelled; false when no job exists or the last one
    // has already finished.
    override fun cancelIndexing(): Boolean {
        val job = indexingJob
        return if (job != null && job.isActive) {
            job.cancel()
            logger.info { "Indexing job cancelled" }
            // The reporter hears about the cancellation here, since cancelling the job alone does
            // not notify it.
            progressReporter?.onCancelled(IndexingCancelledException("Indexing process was cancelled"))
            true
        } else false
    }

    companion object {
        /**
         * Shared logger for all instances of this class.
         */
        private val logger = KotlinLogging.logger {}
    }
}
