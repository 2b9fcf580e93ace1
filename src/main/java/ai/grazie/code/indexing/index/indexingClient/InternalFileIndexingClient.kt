package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended

/**
 * Local file indexing client
 */
interface InternalFileIndexingClient<Path> {
    /**
     * Index existing project (full or incremental)
     * Parameters:
     *
     * - snapshot -  metadata to associate with
     * - projectDir - user project directory
     * - workspaceProvider - custom workspace provider for the paths relativization
     * - dryRun - indexing dry run (only listing files would be performed)
     * - gitProviders - optional custom Git providers
     * - progressReporter - optional progress reporter
     * - readFromGitRevision - whether to read the file state from revision if missing in user file system
     */
    suspend fun indexProject(
        snapshot: SnapshotExtended,
        projectDir: Path,
        workspaceProvider: EmbWorkspaceProvider<Path>,
        dryRun: Boolean,
        gitProviders: EmbGitProviders<Path>? = null,
        progressReporter: IndexingProgressReporter? = null,
        readFromGitRevision: Boolean = false,
    )

    /**
     * Cancel current indexing process
     */
    fun cancelIndexing(): Boolean
}
