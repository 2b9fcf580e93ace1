/*
 * Immutable commit metadata: subject, body, author and a kotlinx-datetime Instant timestamp.
 */
package ai.grazie.code.vcs.model

import kotlinx.datetime.Instant

data class GitCommitMeta(
    val subject: String,
    val body: String,
    val author: GitUser,
    val timestamp: Instant,
)
