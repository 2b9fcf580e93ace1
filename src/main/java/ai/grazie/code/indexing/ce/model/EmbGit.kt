/*
 * Models commits and per-file change sets, and declares the Git queries the indexing makes of a
 * repository. Most queries take a repository root, which getRepositoryRoot looks up for a path and
 * may return as null. Changed and untracked files are given as normalized relative paths.
 */
package ai.grazie.code.indexing.ce.model

import kotlinx.datetime.Instant

/**
 * Data classes, so two users are equal when both name and email match.
 */
data class EmbGitUser(val name: String, val email: String)

data class EmbGitCommitMeta(val subject: String, val body: String, val author: EmbGitUser, val timestamp: Instant)

data class EmbGitCommit(val hash: String, val meta: EmbGitCommitMeta)

interface EmbGitFilesChangeSet<Path> {
    val added: Set<EmbNormalizedRelativePath<Path>>
    val removed: Set<EmbNormalizedRelativePath<Path>>
    val modified: Set<EmbNormalizedRelativePath<Path>>
}

/** Reads files of one revision of a repository. */
interface EmbGitBatchReader

interface EmbGitProviders<Path> {
    /**
     * The range is a pair of revision strings.
     */
    suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean = true): List<EmbGitCommit>
    /**
     * Null is possible, so callers must handle a repository without a head commit.
     */
    suspend fun headCommit(repositoryRoot: Path): EmbGitCommit?
    suspend fun diff(repositoryRoot: Path, range: Pair<String, String>, paths: List<String> = emptyList(), ignoreWhitespace: Boolean = false): String
    suspend fun cachedChanges(repositoryRoot: Path, paths: List<String>, ignoreWhitespace: Boolean): EmbGitFilesChangeSet<Path>
    suspend fun getContentsAtRevision(repositoryRoot: Path, revision: String, relativePath: EmbNormalizedRelativePath<Path>, ignoreWhitespace: Boolean): String
    suspend fun getUntracked(repositoryRoot: Path): Set<EmbNormalizedRelativePath<Path>>
    suspend fun localChanges(repositoryRoot: Path): EmbGitFilesChangeSet<Path>
    suspend fun getRepositoryRoot(path: Path): Path?
    suspend fun getBranches(repositoryRoot: Path, revision: String): Set<String>
    /**
     * The remote is named by the caller; the URL may be null.
     */
    suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String?
    fun createBatchReader(repositoryRoot: Path, revision: String, fileSystemProvider: EmbFileSystemProvider<Path>): EmbGitBatchReader
}
