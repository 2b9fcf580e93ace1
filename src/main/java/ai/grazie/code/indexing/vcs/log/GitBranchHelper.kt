/*
 * Asks the git providers whether any branch contains a revision.
 */
package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

/**
 * Holds only the providers, so every check queries them again.
 */
class GitBranchHelper(private val gitProviders: EmbGitProviders<Path>) {
    /** A revision no branch contains is orphaned. */
    suspend fun isOrphanedRevision(projectDir: Path, revision: String): Boolean =
        gitProviders.getBranches(projectDir, revision).isEmpty()
}
