/*
 * Turns one git commit into items for a commit-based index. The constructor refuses any descriptor
 * whose scope is outside the commit family. prepareDataToIndex first lets the optional LLM filter
 * drop the commit and then reads the commit's diff. For the two diff scopes it returns one item
 * per changed file: the commit message joined with that file's processed diff. Every other scope
 * gets a single item holding the basic message and the positions of all changed lines.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.index.utils.CommitMessageBuilder
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.isCommitBasedFamily
import ai.grazie.code.indexing.vcs.diff.GitDiffUtils
import ai.grazie.utils.mpp.LoggerFactory
import java.nio.file.Path

/**
 * Prepares data to index for commit-based indexing [indexDescriptor] (COMMIT_MESSAGES, COMMIT_MESSAGES_WITH_DIFF_FILES, etc).
 * 
 * Responsibilities:
 * - Get GitCommitDiff
 * - Apply filtering (via [llmCommitFilter]) and summarization (via [llmDiffSummarization])
 * - Build string representation (commit/commitWithDiff)
 * - Map diff to index items
 */
class CommitDataPreparer(
    private val indexDescriptor: IndexDescriptor,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val llmCommitFilter: GitCommitFilter?,
    private val llmDiffSummarization: GitDiffSummarization?
) {
    companion object {
        private val logger = LoggerFactory.create("CommitDataPreparer")
    }

    init {
        // Throws IllegalStateException at construction for non-commit scopes, so
        // prepareDataToIndex can rely on a commit-family scope.
        check(isCommitBasedFamily(indexDescriptor.scope))
    }

    /**
     * Preparing data [commit] to index.
     * It can be several items in case of diffs by several files.
     * @return list of commit diffs data to index
     */
    suspend fun prepareDataToIndex(
        commit: EmbGitCommit,
        gitProviders: EmbGitProviders<Path>,
        projectDir: Path,
        stats: CommitIndexingStats,
    ): List<CommitItemToIndex> {
        val commitHash = commit.hash
        val scope = indexDescriptor.scope

        // Apply LLM filtering if configured
        if (llmCommitFilter != null) {
            val filterResult = llmCommitFilter.filterCommit(commit)
            // Only a Rejected result drops the commit with no items; any other result falls
            // through to normal processing.
            if (filterResult is FilterResult.Rejected) {
                return emptyList()
            }
        }
        
        // Only these two scopes split the commit per file; every other commit-family scope takes
        // the single-item path below.
        val withDiff = scope == IndexScope.COMMIT_MESSAGES_WITH_DIFF_FILES ||
                scope == IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS
        val range = commitHash to commitHash

        val commitDiffString: String
        try {
            commitDiffString = gitProviders.diff(projectDir, range)
        } catch (e: Exception) {
            // Any exception from reading the diff is logged and skips just this commit, returning
            // an empty list instead of propagating.
            logger.warning(e) { "Ignore commit $commitHash" }
            return emptyList()
        }

        if (withDiff) {
            val commitDiff = GitDiffUtils.toFileDiffList(commitDiffString)

            return commitDiff.map { fileDiff ->
                val position = SourcePosition(fileDiff.newFileName, 0U, 0U)
                
                val diffContent = fileDiff.diffContent
                
                // summarize is null when no summarizer is configured. The counter rises only after
                // summarizeDiff returns, so summaries that throw are not counted.
                val processedDiff = CommitMessageBuilder.processDiffContent(
                    diffContent,
                    summarize = llmDiffSummarization?.let { summarizer ->
                        { content: String ->
                            summarizer.summarizeDiff(content).also {
                                stats.llmSummarized.incrementAndGet()
                            }
                        }
                    },
                    onError = { e ->
                        logger.warning { "Failed to summarize diff: ${e.message}" }
                    }
                )
                
                val commitMessage = CommitMessageBuilder.buildMessageWithDiff(commit, processedDiff)
                // All per-file items share the message header, item type, epoch-millisecond
                // timestamp and hash; only the diff text and position differ.
                CommitItemToIndex(
                    commitMessage,
                    listOf(position),
                    IndexItemType.COMMIT_MESSAGE,
                    commit.meta.timestamp.toEpochMilliseconds(),
                    commit.hash
                )
            }
        }
        
        // Each changed line in the diff becomes a source position resolved against projectDir, so
        // the single item points at every touched line.
        val positions = GitDiffUtils.toGitDiffPositions(commitDiffString).map {
            GitDiffUtils.getSourcePosition(projectDir, fileSystemProvider, documentProvider, it.newFileName, it.newLine)
        }

        val basicMessage = CommitMessageBuilder.buildBasicMessage(commit)
        logger.debug { "Git commit message length: ${basicMessage.length}" }
        // Non-diff scopes always produce exactly one item, even if the diff has no positions.
        return listOf(
            CommitItemToIndex(
                basicMessage,
                positions,
                IndexItemType.COMMIT_MESSAGE,
                commit.meta.timestamp.toEpochMilliseconds(),
                commit.hash
            )
        )
    }
}
