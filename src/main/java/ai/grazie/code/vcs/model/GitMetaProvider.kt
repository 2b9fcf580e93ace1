/*
 * Asks a project for its repository root path and for a set of branch names.
 */
package ai.grazie.code.vcs.model

@Suppress("KDocMissingDocumentation")
interface GitMetaProvider<Path> {
    suspend fun getRepositoryRoot(project: Path): Path
    suspend fun getBranches(project: Path, remote: String, justRemotes: Boolean): Set<String>
}
