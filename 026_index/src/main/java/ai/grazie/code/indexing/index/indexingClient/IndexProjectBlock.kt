/*
 * Indexes a project's files for a snapshot, either fully or incrementally from an earlier indexed
 * revision. It decides whether to treat the project as git, then builds a local files provider for
 * the snapshot revision and keeps it open for the whole run. Inside that scope it may stop early
 * on an orphaned revision, builds a file indexer, and chooses a full pass or an update from the
 * nearest earlier revision.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderBuilder
import ai.grazie.code.indexing.vcs.log.GitLogUtils

import java.nio.file.Path

private suspend fun DefaultInternalFileIndexingClient.indexProjectBlock(
    isGitEnabled: Boolean,
    gitProviders: EmbGitProviders<Path>?,
    projectDir: Path,
    snapshot: Snapshot,
    progressReporter: IndexingProgressReporter?,
    embProjectFiles: SnapshotExtended,
    embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    useGitDiff: Boolean,
) {
    // Stays false unless git is enabled and providers exist, and is cleared again below if the
    // provider does not use git.
    var isGitRepo = false

    if (isGitEnabled && gitProviders != null) {
        isGitRepo = GitLogUtils.isGitRepo(gitProviders, projectDir)
    }
    val localFilesProvider =
        GitLocalFilesProviderBuilder.buildProvider(
            projectDir,
            isGitRepo,
            fileSystemProvider,
            documentProvider,
            gitProviders,
            snapshot.rev,
            progressReporter?.progressListener,
            readFromGitRevision = readFromGitRevision,
        )
    // use closes the provider when the block ends, including on the early return.
    localFilesProvider.use { gitLocalFilesProvider ->
        // the provider does not use git, so treat the project as a non-git one
        if (!gitLocalFilesProvider.usesGit) {
            isGitRepo = false
        }

        if (isGitRepo && gitProviders != null) {
            // Returning here skips both indexing and the indexingFinished call.
            if (isOrphanedRevision(embProjectFiles, projectDir, gitProviders, progressReporter)) {
                return
            }
        }

        val fileIndexer = buildFileIndexer(snapshot, gitLocalFilesProvider, progressReporter, dryRun, fileChunkingHook)

        if (!dryRun) {
            val previouslyIndexed = findPreviousIndexedRevisions(indexDescriptor, embProjectFiles)

            // Without git there is no log to search, so the first previously indexed revision is
            // taken, or null when there is none; with git the log is searched from
            // embProjectFiles.rev.
            val nearestRevision =
                when {
                    !isGitRepo || gitProviders == null -> {
                        previouslyIndexed.firstOrNull()
                    }
                    else -> {
                        GitLogUtils.findNearestIndexedRevisionInLog(gitProviders, previouslyIndexed, projectDir, embProjectFiles.rev)
                    }
                }
            if (nearestRevision != null) {
                // A diff-based update requires git, providers and useGitDiff together; if any is
                // missing, files are compared without a diff.
                if (!isGitRepo || gitProviders == null || !useGitDiff) {
                    updateProjectFilesWithoutGitDiff(
                        projectDir,
                        embProjectFiles,
                        embWorkspaceProvider,
                        fileIndexer,
                        gitLocalFilesProvider,
                        nearestRevision,
                    )
                } else {
                    updateProjectFilesWithGitDiff(
                        projectDir,
                        embProjectFiles,
                        embWorkspaceProvider,
                        gitProviders,
                        fileIndexer,
                        gitLocalFilesProvider,
                        nearestRevision,
                    )
                }
            } else {
                // With no earlier indexed revision to start from, every project file is indexed.
                fileIndexer.indexProjectFiles(embProjectFiles, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
            }
        } else {
            // A dry run skips the revision lookup and always takes the full pass.
            fileIndexer.indexProjectFiles(embProjectFiles, projectDir, embWorkspaceProvider, gitLocalFilesProvider)
        }

        progressReporter?.indexingFinished()
    }
}
