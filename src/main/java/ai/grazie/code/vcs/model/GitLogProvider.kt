/*
 * Reads commit history between a pair of revisions, or the head commit. Path is declared in
 * because it is only taken as input.
 */
package ai.grazie.code.vcs.model

@Suppress("KDocMissingDocumentation")
interface GitLogProvider<in Path> {
    suspend fun log(revisions: Pair<String, String>, project: Path, mixed: Boolean): List<GitCommit>
    suspend fun headCommit(project: Path): GitCommit
}
