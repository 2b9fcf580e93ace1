package ai.grazie.code.indexing.index.indexingClient

import kotlinx.serialization.Serializable

/**
 * Serializable but file-private, so only code in this file can use it.
 */
@Serializable
private data class LLMResponse(
    val isGood: Boolean
)
