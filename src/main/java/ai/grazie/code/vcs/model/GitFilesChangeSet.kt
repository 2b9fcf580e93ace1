/*
 * Groups repository-relative paths of changed files into added, removed and modified sets.
 */
package ai.grazie.code.vcs.model

@Suppress("KDocMissingDocumentation")
interface GitFilesChangeSet<Path> {
    val added: Set<GitRelativePath<Path>>
    val removed: Set<GitRelativePath<Path>>
    val modified: Set<GitRelativePath<Path>>
}
