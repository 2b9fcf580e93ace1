package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingGitException
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException

object GitLogUtils {
    /**
     * Finds the nearest indexed revision in the VCS log for a given current revision.
     *
     * This method iterates over the indexed revisions. For each indexed revision, it checks that the log
     * `revision~1..revision` consists of exactly that single commit. If so, it further checks the number of commits
     * in the log between the indexed revision and the current revision. Among all valid matches, it selects the
     * indexed revision that has the smallest number of commits in its log.
     *
     * @param currentRevision The current revision string.
     * @return The nearest indexed revision string, or `null` if no match is found.
     */
    suspend fun findNearestIndexedRevisionInLog(
        gitProviders: EmbGitProviders<Path>,
        indexedRevisionsSorted: List<String>,
        projectDir: Path,
        currentRevision: String,
    ): String? {
        var nearestCommits: Int? = null
        var nearestRevision: String? = null
        for (indexedRevision in indexedRevisionsSorted) {
            try {
                // first check: check if indexed revision is a direct parent of current revision
                // Using size==1 ensures that we get at most one commit object,
                // and .first().hash == indexedRevision verifies it’s a direct match.
                val commitInLog =
                    gitProviders.log(Pair("$indexedRevision~1", indexedRevision), projectDir)
                // The range revision~1..revision must list exactly this one commit; otherwise the
                // revision is not used as a base.
                if (commitInLog.size != 1 || commitInLog.first().hash != indexedRevision) continue

                // second: find the min number of commits in the log
                val logCommits = gitProviders.log(Pair(indexedRevision, currentRevision), projectDir)
                // Strict less-than keeps the earlier entry of indexedRevisionsSorted when two
                // candidates are the same number of commits away.
                if (nearestCommits == null || logCommits.size < nearestCommits) {
                    nearestCommits = logCommits.size
                    nearestRevision = indexedRevision
                }
            } catch (e: Exception) {
                // Any failure in either log call only skips this indexed revision, so one bad
                // revision does not stop the search.
                logger.info { "Revision $indexedRevision is not a parent for $currentRevision" }
            }
        }
        logger.info { "Nearest indexed revision for $currentRevision is $nearestRevision" }
        return nearestRevision
    }

    suspend fun isGitRepo(gitProviders: EmbGitProviders<Path>, projectDir: Path): Boolean {
        val repoRoot = gitProviders.getRepositoryRoot(projectDir)
        // Both sides are resolved with toRealPath so symlinks match; a subdirectory of the
        // repository gives false.
        return repoRoot != null && projectDir.toRealPath() == repoRoot.toRealPath()
    }

    /**
     * Attempts to obtain the project URL from the local Git configuration.
     * Tries remote names in order: 'upstream', then 'origin'.
     * Returns the first valid remote URL found, or `null` if none are available.
     */
    suspend fun getGitRemoteUrl(projectDir: Path, gitProviders: EmbGitProviders<Path>): String? {
        val remoteNames = listOf("upstream", "origin")

        for (remoteName in remoteNames) {
            try {
                val url = gitProviders.getRemoteUrl(projectDir, remoteName)
                // Output containing "error:" is treated like a missing remote, so the next name is
                // tried.
                if (!url.isNullOrBlank() && !url.contains("error:")) return url
            } catch (e: Exception) {
                // Failures are logged only for the last remote name, so a missing 'upstream' stays
                // silent.
                if (remoteName == remoteNames.last()) {
                    JvmRepositoryIdProvider.logger.info { "Failed to get remote URL for '$remoteName': ${e.message}" }
                }
            }
        }
        return null
    }

    suspend fun <T> callGitSafely(
        message: String,
        eventListener: IndexingEventListener?,
        action: suspend () -> T,
    ): T? {
        // A null result means either a failure or an action that returned null.
        val result = runCatching { action() }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            // Log the failure and report it to the listener
            logger.warning { "$message ${e.message}" }
            eventListener?.onWarning(IndexingGitException(message, e))
        }
        return result.getOrNull()
    }

    private val logger = LoggerFactory.create(GitLogUtils::class)
}
