package ai.grazie.code.indexing.index.indexingClient

import kotlinx.serialization.Serializable

/**
 * Serializable; internal, so the commit filter can read it.
 */
@Serializable
internal data class LLMResponse(
    val isGood: Boolean
)
