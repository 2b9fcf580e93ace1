/*
 * Indexes a project's files into a remote index for one snapshot, reusing the newest completed
 * snapshot of the same repository when there is one. indexProject launches a job that asks the
 * search client for completed revisions and picks the nearest one, on the Git log when Git is in
 * use. It then builds a FileIndexer and either updates from that revision, using a Git diff or the
 * old revision's clusters, or indexes every file. The indexer hands each cluster's entities to
 * indexChunks, which adds summary metadata, sends them and records stats. The job and progress
 * reporter are mutable fields set by indexProject and read by cancelIndexing and the helpers.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.index.ChunkMetadataProvider
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.fileIndexer.FileIndexerFactory
import ai.grazie.code.indexing.index.fileIndexer.IndexerParameters
import ai.grazie.code.indexing.index.progess.IndexingProgressClusteringMediatorWrapper
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.index.utils.ErrorHandlingUtils
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.EmptyTelemetryTracer
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderBuilder
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create

import java.nio.file.Path

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the Path-based internal indexing client; constructor providers are passed on to the
 * file indexer and element providers, and the nullable ones (stats, metadata, job params) simply
 * switch their feature off when null.
 */
class DefaultInternalFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val searchClient: SearchClient,
    private val indexDescriptor: IndexDescriptor,
    internal val fileSystemProvider: EmbFileSystemProvider<Path>,
    internal val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val indexableElementProviderFactories: List<IndexableElementProviderFactory>,
    private val indexingStats: IndexingStats?,
    private val indexableFileProvider: IndexableFileProvider<Path>,
    private val metaProvider: ChunkMetadataProvider?,
    private val indexJobParams: IndexJobParams?,
    private val optimizationMode: OptimizationMode,
) : InternalFileIndexingClient<Path> {

    companion object {
        private val logger = create(LoggerFactory, DefaultInternalFileIndexingClient::class)
    }

    /**
     * Job started by the latest indexProject call; replaced on every call and inspected by
     * cancelIndexing.
     */
    private var indexingJob: Job? = null
    /**
     * Set at the start of indexProject; the update helpers and wrapWithProgressReporter read this
     * field, not the parameter, so it must be assigned before buildFileIndexer runs.
     */
    private var progressReporter: IndexingProgressReporter? = null

    /**
     * Uploads all indexable files starting from the specified [projectDir] directory.
     *
     * We First identify the nearest Git log ancestor of the target snapshot (HEAD revision).
     * If no Git log entry is found, we index all files.
     *
     * Otherwise, we follow these steps:
     * - Get a diff (List of removed/added files) between the Git log ancestor and the target snapshot.
     * - If git diff is not used or cannot be calculated, retrieve old clusters of the ancestor instead.
     * - Update the index of the ancestor to the target snapshot.
     * @param snapshotExt The target snapshot to be indexed.
     * @param projectDir The root directory from where we start the indexing.
     * @param gitProviders The Git providers interface.
     */
    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ) = coroutineScope {
        // Assigned before launching because code inside the job reads the field through the update
        // helpers.
        this@DefaultInternalFileIndexingClient.progressReporter = progressReporter
        progressReporter?.reset()

        val snapshot = snapshotExt.asSnapshot()
        // Cancels a run started by an earlier call so the new run replaces it instead of indexing
        // in parallel.
        indexingJob?.cancel()
        indexingJob = launch {
            // Elvis binds tighter than &&, so this is isGitEnabled && (isGitRepo or false); null
            // gitProviders give false.
            val isGitRepository = isGitEnabled && gitProviders?.let { GitLogUtils.isGitRepo(it, projectDir) } ?: false
            val gitLocalFilesProvider = GitLocalFilesProviderBuilder.buildProvider(
                projectDir, isGitRepository, fileSystemProvider, documentProvider, gitProviders,
                snapshot.rev, progressReporter?.progressListener
            )
            // Even inside a Git repository the built provider may decline Git, and both must agree
            // for Git to be used.
            val usesGit = isGitRepository && gitLocalFilesProvider.usesGit

            // Revisions come newest first, so firstOrNull below picks the most recently completed
            // snapshot.
            val previousIndexedRevisions = findPreviousIndexedRevisions(snapshotExt)
            // Without Git the newest completed revision is taken regardless of its relation to the
            // current one; with Git the log is searched for the nearest one. Example: previous
            // [c3, c2, c1] and no Git gives c3.
            val nearestIndexRevisionOnLog = if (!usesGit || gitProviders == null)
                previousIndexedRevisions.firstOrNull()
            else
                GitLogUtils.findNearestIndexedRevisionInLog(
                    gitProviders, previousIndexedRevisions, projectDir, snapshotExt.rev
                )

            val indexer = buildFileIndexer(snapshot, gitLocalFilesProvider, progressReporter)
            // Three outcomes: a diff-based update, a cluster-based update, or a full index when no
            // previous revision exists.
            if (nearestIndexRevisionOnLog != null) {
                if (usesGit && gitProviders != null && useGitDiff) {
                    updateProjectFilesWithGitDiff(
                        projectDir, snapshotExt, embWorkspaceProvider, gitProviders, indexer,
                        gitLocalFilesProvider, nearestIndexRevisionOnLog
                    )
                } else {
                    updateProjectFilesWithoutGitDiff(
                        projectDir, snapshotExt, embWorkspaceProvider, indexer, gitLocalFilesProvider,
                        nearestIndexRevisionOnLog
                    )
                }
            } else {
                // Full indexing of every indexable file, used when nothing was indexed before for
                // this repository and descriptor.
                indexer.indexProjectFiles(snapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
            }

            // Report completion
            progressReporter?.indexingFinished()
        }
    }

    /**
     * Returns an empty list when the search service does not know this descriptor, which leads
     * indexProject to a full index.
     */
    internal suspend fun findPreviousIndexedRevisions(snapshot: SnapshotExtended): List<String> {
        // Completed snapshots are sorted by timestamp descending; the same revision appearing
        // twice keeps both entries.
        val completedSnapshots = if (searchClient.getIndexDescriptors().contains(indexDescriptor)) {
            searchClient.getCompletedSnapshots(indexDescriptor, snapshot.repo).sortedByDescending { it.timestamp }
        } else {
            emptySet<SnapshotMetadata>()
        }
        return completedSnapshots.map { it.snapshot.rev }
    }

    private suspend fun updateProjectFilesWithGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        nearestIndexRevisionOnLog: String
    ) {
        val snapshot = snapshotExt.asSnapshot()
        logger.info { "Previous revision found $nearestIndexRevisionOnLog, calculating diff" }
        // A null result means the Git diff could not be computed, and the code then falls back to
        // cluster comparison.
        val diffPaths = getDiffPaths(projectDir, snapshot, gitProviders, nearestIndexRevisionOnLog, progressReporter?.progressListener)
        if (diffPaths != null) {
            logger.info { "Changed files in diff: ${diffPaths.size}" }
            logger.info { "Indexing project with git" }
            // The old snapshot pairs the current repository with the ancestor revision; the
            // changed paths are passed and no old clusters are needed.
            val oldSnapshot = Snapshot(snapshot.repo, nearestIndexRevisionOnLog)
            fileIndexer.updateProjectIndex(oldSnapshot, snapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider, diffFilePaths = diffPaths, null)
        } else {
            logger.warning { "Failed to calculate diff paths, indexing without git diff" }
            updateProjectFilesWithoutGitDiff(
                projectDir, snapshotExt, embWorkspaceProvider, fileIndexer, gitLocalFilesProvider, nearestIndexRevisionOnLog
            )
        }
    }

    private suspend fun updateProjectFilesWithoutGitDiff(
        projectDir: Path,
        snapshotExt: SnapshotExtended,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        fileIndexer: FileIndexer<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        nearestIndexRevisionOnLog: String
    ) {
        // Without a diff, the indexer works out changes by comparing against the clusters stored
        // for the old revision.
        val oldSnapshot = Snapshot(snapshotExt.repo, nearestIndexRevisionOnLog)
        val eventListener = progressReporter?.progressListener

        // A load failure yields an empty map, so the update still runs, only without old clusters.
        val oldClusters = loadOldClusters(oldSnapshot, indexingClient, eventListener)
        logger.info { "Indexing project without git" }

        fileIndexer.updateProjectIndex(oldSnapshot, snapshotExt, projectDir, embWorkspaceProvider, gitLocalFilesProvider, diffFilePaths = null, oldClusters = oldClusters)
    }

    private suspend fun getDiffPaths(
        projectDir: Path,
        snapshot: Snapshot,
        gitProviders: EmbGitProviders<Path>,
        nearestIndexRevisionOnLog: String,
        eventListener: IndexingEventListener?
    ): Set<EmbNormalizedRelativePath<Path>>? {
        return GitLogUtils.callGitSafely(
            errorMessage = "Failed to calculate diff for $nearestIndexRevisionOnLog and ${snapshot.rev}",
            eventListener = eventListener
        ) {
            GitLogUtils.getDiffPaths(gitProviders, projectDir, nearestIndexRevisionOnLog, snapshot.rev, fileSystemProvider)
        }
    }

    private suspend fun loadOldClusters(
        oldSnapshot: Snapshot,
        indexingClient: IndexingClient,
        eventListener: IndexingEventListener?
    ): Map<String, FileClusterDTO> {
        try {
            val clusters = mutableMapOf<String, FileClusterDTO>()
            // Clusters are fetched in pages of 1000; each later request starts from the last
            // cluster of the previous page.
            var data = indexingClient.getClusters(indexDescriptor, oldSnapshot, IterablePage.start(1000))
            // Keyed by cluster id, so an id seen on two pages is stored once, the later page's
            // value winning.
            data.values.forEach { clusters[it.id] = it }

            while (data.hasNext) {
                data =
                    indexingClient.getClusters(indexDescriptor, oldSnapshot, IterablePage(data.values.last(), 1000))
                data.values.forEach { clusters[it.id] = it }
            }

            logger.info { "[${oldSnapshot}][${indexDescriptor}] Loaded ${clusters.size} clusters from server" }
            return clusters
        } catch (e: Exception) {
            // Cancellation is rethrown so cancelIndexing still stops the job; otherwise this catch
            // would swallow it.
            if (e is CancellationException) throw e
            logger.warning { "Failed to load old clusters for $oldSnapshot: ${e.message}" }
            eventListener?.onWarning(
                IndexingServerException(
                    "Failed to load old clusters for $oldSnapshot: ${e.message}",
                    e
                )
            )
            // An empty map tells the indexer that no previous clusters are known.
            return emptyMap()
        }
    }

    internal fun buildFileIndexer(
        snapshot: Snapshot,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        progressReporter: IndexingProgressReporter?
    ): FileIndexer<Path> {
        // Element providers read documents through the Git-aware local provider rather than the
        // plain document provider.
        val localDocumentProvider = GitLocalFilesDocumentProvider(documentProvider, gitLocalFilesProvider)
        val codeElementProviders =
            indexableElementProviderFactories.map { it.create(languageProvider, localDocumentProvider, fileSystemProvider) }
        // Create the clustering mediator wrapped with progress reporting
        val indexingClusteringMediator = wrapWithProgressReporter(
            wrapWithCopyOssFiles(
                IndexingClientClusteringMediator(indexingClient, progressReporter?.progressListener)
            )
        )
        // The indexer is bound to this run's snapshot through the indexing function below.
        return FileIndexerFactory.createFileIndexer(
            descriptor = indexDescriptor,
            clusteringMediator = indexingClusteringMediator,
            params = IndexerParameters(
                elementProviders = codeElementProviders,
                indexableFileProvider = indexableFileProvider,
                fileSystemProvider = fileSystemProvider,
                indexingStats = indexingStats,
                progressReporter = progressReporter,
                optimizationMode = optimizationMode,
                telemetryTracer = EmptyTelemetryTracer
            ),
            indexingFunction = { cluster, entities ->
                ErrorHandlingUtils.executeWithServerErrorHandling(progressReporter?.progressListener, "indexChunks") {
                    indexChunks(
                        snapshot, cluster, entities
                    )
                }
            }
        )
    }

    /**
     * Indexes chunks of code from the given list of [IndexableEntity] objects into a specific index.
     * Each chunk of code in the index, maps to a region within a file in the file system.
     *
     * @param snapshot The snapshot to be used for indexing.
     * @param cluster The cluster files
     * @param entities The list of [IndexableEntity] objects to be indexed as chunks of code.
     */
    internal suspend fun indexChunks(
        snapshot: Snapshot,
        cluster: FileCluster,
        entities: List<IndexableEntity>
    ) {
        // Metadata is requested once for all entity ids; with no provider the map is empty and
        // chunks are sent unchanged.
        val additionalMeta = metaProvider?.metaForChunks(entities.map { it.id }) ?: mapOf()
        val index = indexingClient.indexChunks(indexDescriptor, snapshot, cluster.name, entities = entities.map {
            val addMeta = additionalMeta[it.id]
            // Only IndexableChunk entities with a metadata entry get a FileSummary; other entities
            // are sent as they are.
            val resChunk = if (it is IndexableChunk && addMeta != null) {
                it.withMeta(meta = mapOf(MetaKey.FileSummary to addMeta))
            } else it
            // Each entity is reduced to its content, source position and target item type for the
            // server.
            ItemToIndex(
                resChunk.indexableContent,
                resChunk.id.sourcePosition,
                resChunk.targetIndexItemType
            )
        })
        // The result is destructured into vector fetching time and a chunk sample, both forwarded
        // to stats when stats exist.
        val (vectorFetchedIn, chunksSample) = index
        indexingStats?.reportVectorFetchingTimeDelta(vectorFetchedIn)
        indexingStats?.chunksSample(chunksSample)
    }

    private fun wrapWithCopyOssFiles(mediator: ClusteringMediator): ClusteringMediator {
        // Without OSS parameters the mediator is returned unchanged.
        val params = indexJobParams?.ossParams ?: return mediator
        return CopyOssFilesClusteringMediatorWrapper(
            mediator, params.ossFileStorage, documentProvider, params.projectDir
        )
    }

    private fun wrapWithProgressReporter(mediator: ClusteringMediator): ClusteringMediator {
        // Reads the field set by indexProject, so the wrapper is used only when a reporter was
        // supplied for this run.
        return progressReporter?.let { IndexingProgressClusteringMediatorWrapper(mediator, it) } ?: mediator
    }

    /**
     * Cancels the currently running indexing job.
     * @return true if there was an active job that was cancelled, false otherwise.
     */
    override fun cancelIndexing(): Boolean {
        // Returns true only when a job exists and is still active; a finished or never-started job
        // gives false.
        return indexingJob?.let { job ->
            if (job.isActive) {
                job.cancel()
                logger.info { "Indexing job cancelled" }
                // The cancellation is reported to the progress reporter here, since the job itself
                // skips indexingFinished once cancelled.
                progressReporter?.onCancelled(IndexingCancelledException("Indexing process was cancelled"))
                true
            } else {
                false
            }
        } ?: false
    }
}
