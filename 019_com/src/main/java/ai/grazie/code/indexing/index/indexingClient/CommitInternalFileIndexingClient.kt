/*
 * Indexes a project's git commits into a commit-based index. It works out the commits between the
 * last completed snapshot and the current revision, asks the server which of them can be reused,
 * and sends the rest through a parallel pipeline that prepares each commit's data and uploads it
 * in chunks. indexProject stores the snapshot and runs one launched job, with getCommitsToIndex
 * producing lists on a channel and the batch lambda consuming them. The snapshot is finalized only
 * when that job ends without being cancelled and without an error. The job and progress reporter
 * are kept in fields so cancelIndexing can stop a running job and tell the reporter.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.index.unfurls.UnfurlProviders
import ai.grazie.code.indexing.index.utils.CommitFilterUtils
import ai.grazie.code.indexing.index.utils.ParallelBatchProcessor
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.isCommitBasedFamily
import ai.grazie.code.indexing.model.client.BaseIndexingApi
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.SendChannel

/**
 * Holds state for one run at a time: indexingJob, progressReporter and currentSnapshot are
 * overwritten by each indexProject call.
 */
class CommitInternalFileIndexingClient(
    internal val indexingClient: IndexingClient,
    private val searchClient: SearchClient,
    internal val indexDescriptor: IndexDescriptor,
    gatewayClient: SuspendableAPIGatewayClient?,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    unfurlConfig: UnfurlConfiguration?,
) : InternalFileIndexingClient<Path> {

    // Optional LLM-based commit filter
    internal var llmCommitFilter: GitCommitFilter? = null

    // Optional LLM-based diff summarization
    private var llmDiffSummarization: GitDiffSummarization? = null

    /**
     * Kotlin runs initializers in declaration order, so a non-commit scope fails construction
     * before the unfurl providers below are created.
     */
    init {
        require(indexDescriptor.scope.isCommitBasedFamily()) { "Commit indexing requires commit-based indexing scope" }
    }

    // Initialize centralized unfurl providers
    private val unfurlProviders = UnfurlProviders.create(unfurlConfig)

    // Initialize shared commit data preparer
    internal val commitDataPreparer: CommitDataPreparer by lazy {
        // The lazy block reads llmCommitFilter and llmDiffSummarization on first access, so values
        // assigned to them after that access never reach the preparer.
        CommitDataPreparer(
            indexDescriptor,
            fileSystemProvider,
            documentProvider,
            llmCommitFilter,
            llmDiffSummarization
        )
    }

    // Progress reporter for tracking indexing progress
    private var progressReporter: IndexingProgressReporter? = null

    // Job for tracking cancellation
    internal var indexingJob: Job? = null

    /**
     * Set when a run starts and cleared only after finalization, so it stays set after a cancelled
     * or failed run.
     */
    private var currentSnapshot: Snapshot? = null

    companion object {
        private val logger = LoggerFactory.create(CommitInternalFileIndexingClient::class)
    }

    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ) {
        coroutineScope {
            // Kept in the field so cancelIndexing can report cancellation to the same reporter.
            this@CommitInternalFileIndexingClient.progressReporter = progressReporter
            progressReporter?.reset()

            // The cast is inside runCatching, so a client that is not a BaseIndexingApi, like any
            // storage error, is only logged and indexing still proceeds.
            runCatching {
                (indexingClient as BaseIndexingApi).storeSnapshot(indexDescriptor, snapshotExt, 0)
            }.onFailure { e ->
                logger.warning { "Failed to store snapshot $snapshotExt: ${e.message}" }
            }

            val snapshot = snapshotExt.asSnapshot()
            currentSnapshot = snapshot

            try {
                coroutineScope {
                    // Cancels a job left from an earlier call before replacing it; the enclosing
                    // coroutineScope then waits for the new job and its children to finish.
                    indexingJob?.cancel()
                    indexingJob = launch {
                        // A failed require throws inside the job, which fails the inner scope and
                        // reaches the catch below, where it is logged and rethrown.
                        require(isGitEnabled && gitProviders != null) { "Commit indexing requires git to be enabled" }
                        require(GitLogUtils.isGitRepo(gitProviders, projectDir)) {
                            "Commit indexing requires the project directory to be a git repository root"
                        }

                        val headCommit = gitProviders.headCommit(projectDir)
                        if (headCommit == null) {
                            logger.info { "No commits found in repository at $projectDir" }
                            // Returning from the job ends it normally, so an empty repository
                            // still gets its snapshot finalized and indexingFinished reported.
                            return@launch
                        }

                        val stats = CommitIndexingStats()

                        // Use ParallelBatchProcessor for concurrent processing AND chunked sending
                        val batchCount = AtomicInteger(0)
                        // The producer emits lists of up to 500 commits, and four such lists can
                        // be prepared and uploaded at the same time.
                        val chunkSize = 500
                        val concurrency = 4
                        ParallelBatchProcessor<EmbGitCommit>(concurrency = concurrency)
                            .process(
                                batchProducer = { channel ->
                                    getCommitsToIndex(
                                        gitProviders,
                                        projectDir,
                                        snapshot,
                                        stats,
                                        channel,
                                        chunkSize
                                    )
                                },
                                batchProcessor = { embGitCommits ->
                                    val commitsForIndexing = embGitCommits.flatMap {
                                        try {
                                            // Each commit gets at most 60 seconds of preparation;
                                            // flatMap is used because one commit can yield several
                                            // items to index.
                                            withTimeout(60_000L) {
                                                commitDataPreparer.prepareDataToIndex(
                                                    it,
                                                    gitProviders,
                                                    projectDir,
                                                    stats
                                                )
                                            }
                                        } catch (e: Throwable) {
                                            // Rethrows when this coroutine itself is cancelled, so
                                            // cancellation is not swallowed as a per-commit
                                            // failure; a timeout leaves the context active and
                                            // simply skips that commit.
                                            currentCoroutineContext().ensureActive()
                                            logger.info { "Failed to prepare commits for indexing ${it.hash} because ${e.message}" }
                                            emptyList()
                                        }
                                    }

                                    val chunkSizeSending = 32
                                    commitsForIndexing.chunked(chunkSizeSending).forEach { chunk ->
                                        indexingClient.indexCommitChunks(
                                            indexDescriptor,
                                            snapshot,
                                            chunk
                                        )
                                    }

                                    val batchNumber = batchCount.incrementAndGet()
                                    progressReporter?.clustersIndexed = embGitCommits.size
                                    stats.commitsIndexed.addAndGet(commitsForIndexing.size)

                                    logger.info { "CommitIndex processed batch #$batchNumber: $stats" }
                                }
                            )

                        logger.info { "CommitIndex completed. Total batches processed: ${batchCount.get()}" }

                        // Log LLM filter stats before reset
                        llmCommitFilter?.let { filter ->
                            logger.info { "Commit filter stats: ${filter.stats()}" }
                            // The filter's counters are logged first and then reset by this call.
                            filter.resetStats()
                        }
                    }
                }

                // A cancelled run is not finalized; cancelIndexing has already told the reporter.
                if (indexingJob?.isCancelled == true) return@coroutineScope

                // Passing null as the third argument; a finalize error is logged but not rethrown,
                // so the reporter is still told indexing finished.
                runCatching {
                    indexingClient.finalizeSnapshot(indexDescriptor, snapshot, null)
                }.onFailure { e ->
                    logger.warning { "Failed to finalize snapshot $snapshot: ${e.message}" }
                }

                currentSnapshot = null

                progressReporter?.indexingFinished()

            } catch (e: Throwable) {
                // Logs and rethrows, so callers still see the failure; a cancellation of the
                // calling coroutine also passes through here and is logged as an error.
                logger.error(e) { "Failed to index project $projectDir" }
                throw e
            }
        }
    }

    /**
     * Producer for ParallelBatchProcessor: reads the commit range, drops commits the server can
     * reuse, unfurls commit messages and sends lists of exactly chunkSize commits, plus one
     * shorter final list.
     */
    internal suspend fun getCommitsToIndex(
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        snapshot: Snapshot,
        stats: CommitIndexingStats,
        channel: SendChannel<List<EmbGitCommit>>,
        chunkSize: Int
    ) {
        // An empty range, including one caused by a git log failure, sends nothing, so the
        // processor gets no batches.
        val commitsToIndex = getRangeOfCommits(gitProviders, projectDir, snapshot)
        if (commitsToIndex.isEmpty()) {
            logger.info { "No commits to index" }
            return
        }
        logger.info { "Successfully retrieved ${commitsToIndex.size} commits, processing in batches with reuseCommits API" }

        // Counts every retrieved commit, including those later dropped by the filter or reused.
        stats.commitsTotal.addAndGet(commitsToIndex.size)
        var commitsReused = 0

        val buffer = mutableListOf<EmbGitCommit>()

        for ((batchIndex, batch) in commitsToIndex.chunked(250).withIndex()) {
            // Commits dropped by the filter never enter commitShas, so they are neither reused nor
            // indexed.
            val commitShas = CommitFilterUtils.filterCommitsForIndexing(batch)
                .map { it.hash }

            val notReusedCommitShas = try {
                indexingClient.reuseCommits(indexDescriptor, snapshot, commitShas)
            } catch (e: Exception) {
                logger.warning(e) { "Failed to call reuseCommits API for batch $batchIndex, assuming all commits need indexing" }
                // On failure the whole filtered batch is treated as new, which makes reusedCount
                // zero for this batch.
                commitShas.toSet()
            }

            // For example, a batch of 250 that filters to 240 SHAs, with 200 returned as not
            // reused, gives 40 reused.
            val reusedCount = commitShas.size - notReusedCommitShas.size
            commitsReused += reusedCount

            if (reusedCount > 0) {
                stats.commitsReused.addAndGet(reusedCount)
                logger.info { "Batch $batchIndex: reused $reusedCount commits (total reused: $commitsReused, total estimated: ${stats.commitsTotal.get()})" }
            }

            // Filter commits and unfurl if not reused
            batch
                .filter { commit -> commit.hash in notReusedCommitShas }
                .map { commit ->
                    unfurlProviders.unfurlCommitMessage(commit, snapshot.repo, stats)
                }
                .also { buffer.addAll(it) }

            // Emit complete chunks of `chunkSize` items to the channel
            while (buffer.size >= chunkSize) {
                // take copies the first chunkSize items and the subList clear removes them from
                // the buffer; with 620 buffered and chunkSize 500, one chunk of 500 is sent and
                // 120 remain.
                val chunk = buffer.take(chunkSize)
                buffer.subList(0, chunkSize).clear()
                channel.send(chunk)
                logger.info { "Sent chunk of ${chunk.size} commits to processing channel" }
            }
        }

        // Send any remaining items in the buffer
        if (buffer.isNotEmpty()) {
            // Sends a copy of the leftover items, which are fewer than chunkSize.
            channel.send(buffer.toList())
            logger.info { "Sent final chunk of ${buffer.size} commits to processing channel" }
        }

        logger.info { "Batched git log processing complete: ${stats.commitsTotal.get()} total commits, $commitsReused commits reused" }
    }

    /**
     * Chooses the git log range for this snapshot: from the newest completed snapshot's revision
     * when one exists, otherwise a long stretch of history ending at the current revision.
     */
    private suspend fun getRangeOfCommits(
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        snapshot: Snapshot
    ): kotlin.collections.List<EmbGitCommit> {
        val baseCommit = snapshot.rev
        // Any error while reading completed snapshots becomes null, so the code falls back to the
        // long range instead of failing.
        val latestCompletedSnapshot = runCatching {
            searchClient.getCompletedSnapshots(indexDescriptor, snapshot.repo)
                .sortedByDescending { it.createdAt }.firstOrNull()
        }.getOrNull()

        val commitRange = if (latestCompletedSnapshot != null) {
            logger.info { "Found latest completed snapshot for ${indexDescriptor} and ${snapshot.repo}: ${latestCompletedSnapshot.snapshot.rev}, will index from ${latestCompletedSnapshot.snapshot.rev} to $baseCommit" }
            // An incremental run only reads commits from the last completed snapshot's revision up
            // to snapshot.rev.
            latestCompletedSnapshot.snapshot.rev to baseCommit
        } else {
            // The start uses git's ~N ancestor syntax relative to the current revision.
            logger.info { "No previously completed snapshot found, reading git log for 100000 commits from $baseCommit" }
            "$baseCommit~100000" to baseCommit
        }

        return try {
            // Any exception from log yields an empty list, which getCommitsToIndex treats as
            // nothing to index.
            val commits = gitProviders.log(commitRange, projectDir)
            logger.info { "Successfully retrieved ${commits.size} commits" }
            commits
        } catch (e: Exception) {
            logger.warning(e) { "Could not retrieve any commits for $baseCommit" }
            emptyList()
        }
    }

    /**
     * Returns true only when an active job was cancelled; because the reporter is notified here,
     * indexProject skips finalization when it sees the cancelled job.
     */
    override fun cancelIndexing(): Boolean {
        indexingJob?.let { job ->
            if (job.isActive) {
                job.cancel()
                progressReporter?.onCancelled(IndexingCancelledException("Commit indexing was cancelled"))
                return true
            }
        }
        return false
    }
}
