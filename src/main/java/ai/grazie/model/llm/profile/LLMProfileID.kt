package ai.grazie.model.llm.profile

import kotlinx.serialization.Serializable

/**
 * The id of a model profile of the AI service (a model with its settings).
 */
@Serializable
@JvmInline
value class LLMProfileID(val id: String) {
  override fun toString(): String = id
}
