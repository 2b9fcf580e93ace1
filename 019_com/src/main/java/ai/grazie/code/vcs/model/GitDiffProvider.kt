/*
 * Declares suspending, Path-generic operations for git diffs, file contents at a revision,
 * untracked files and local changes, each returning a nullable result; getUntracked skips binary
 * files unless told otherwise.
 */
package ai.grazie.code.vcs.model

interface GitDiffProvider<Path, Diff> {
    /**
     * Unlike the repository path, range is two plain strings and paths is a list of strings.
     */
    suspend fun diff(path: Path, range: Pair<String, String>, paths: List<String>, skipConflicts: Boolean): Diff?

    suspend fun getContentsAtRevision(path: Path, stat: String, currentHead: GitRelativePath<Path>, skipIfBinary: Boolean): String?

    suspend fun getUntracked(path: Path, skipIfBinary: Boolean = true): Set<GitRelativePath<Path>>?

    suspend fun localChanges(path: Path): GitFilesChangeSet<Path>?
}
