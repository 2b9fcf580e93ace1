/*
 * Holds a commit's message as separate subject and body, plus its author and time.
 */
package ai.grazie.code.vcs.model

import kotlin.time.Instant

data class GitCommitMeta(
    val subject: String,
    val body: String,
    val author: GitUser,
    val timestamp: Instant
)
