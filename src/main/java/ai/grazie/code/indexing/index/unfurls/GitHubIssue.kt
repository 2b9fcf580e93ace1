/*
 * Holds one decoded issue; title, body and state default to null when their keys are missing.
 */
package ai.grazie.code.indexing.index.unfurls

import kotlinx.serialization.Serializable

@Serializable
private data class GitHubIssue(
    private val number: Int,
    val title: String? = null,
    val body: String? = null,
    private val state: String? = null,
)
