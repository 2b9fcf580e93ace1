/*
 * Asks whether the snapshot's revision is orphaned in the project's Git repository, using the
 * given Git providers.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.vcs.log.GitBranchHelper
import java.nio.file.Path

/**
 * DefaultInternalFileIndexingClient.isOrphanedRevision
 * Check if the snapshot revision is orphaned
 */
internal class OrphanedRevisionCheck(
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
    private val snapshotExt: SnapshotExtended,
) {
    suspend operator fun invoke(): Boolean {
        // A new GitBranchHelper is created on each call, so no helper state carries over between
        // checks.
        val branchHelper =
            GitBranchHelper(this@OrphanedRevisionCheck.gitProviders)
        // The helper's answer is returned unchanged.
        return branchHelper.isOrphanedRevision(this@OrphanedRevisionCheck.projectDir, this@OrphanedRevisionCheck.snapshotExt.rev)
    }
}
