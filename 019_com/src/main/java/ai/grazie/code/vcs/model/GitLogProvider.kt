/*
 * Declares suspending git history queries for a range's commits and the head commit, both
 * nullable.
 */
package ai.grazie.code.vcs.model

interface GitLogProvider<Path> {
    suspend fun log(range: Pair<String, String>, skipIfAny: Path): List<GitCommit>?

    suspend fun headCommit(path: Path): GitCommit?
}
