/*
 * Kotlinx-serializable issue record; summary and description default to null when absent.
 */
package ai.grazie.code.indexing.index.unfurls

import kotlinx.serialization.Serializable

@Serializable
private data class YouTrackIssue(
    private val idReadable: String,
    val summary: String? = null,
    val description: String? = null,
)
