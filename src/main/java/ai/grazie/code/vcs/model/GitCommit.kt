/*
 * Pairs a commit hash string with its message, author and timestamp metadata.
 */
package ai.grazie.code.vcs.model

data class GitCommit(
    val hash: String,
    val meta: GitCommitMeta
)
