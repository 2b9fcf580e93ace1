/*
 * Exposes a path as a string; none of its members use the Path type parameter.
 */
package ai.grazie.code.vcs.model

@Suppress("KDocMissingDocumentation")
interface GitRelativePath<Path> {
    val path: String
}
