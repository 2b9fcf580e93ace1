/*
 * Declares suspending operations that a backend implements to read diffs, file contents at a
 * revision and working-tree status for a project given as a generic Path. Diff is declared out, so
 * an implementation returning a narrower diff type can be used where a broader one is expected.
 */
package ai.grazie.code.vcs.model

@Suppress("KDocMissingDocumentation")
interface GitDiffProvider<Path, out Diff> {
    suspend fun diff(
        project: Path,
        revisions: Pair<String, String>,
        paths: List<String>,
        ignoreWhitespace: Boolean
    ): Diff

    /**
     * This overload takes a staged flag instead of a pair of revisions.
     */
    suspend fun diff(
        project: Path,
        paths: List<String>,
        staged: Boolean,
        ignoreWhitespace: Boolean
    ): Diff

    suspend fun getContentsAtRevision(
        project: Path,
        revision: String,
        path: GitRelativePath<Path>,
        mixed: Boolean
    ): String

    /**
     * Callers that omit withIgnored get true.
     */
    suspend fun getUntracked(project: Path, withIgnored: Boolean = true): Set<GitRelativePath<Path>>
    suspend fun localChanges(project: Path): GitFilesChangeSet<Path>
}
