package ai.grazie.model.llm.profile.dto.v8

import ai.grazie.model.llm.profile.LLMProfileID
import kotlinx.serialization.Serializable

/**
 * A model profile as the AI service lists it: who provides the model, its name, what it can do
 * ("Chat", "Embedding"...) and whether it is on its way out.
 */
@Serializable
data class LLMProfileDTO(
  val id: LLMProfileID,
  val provider: String,
  val modelName: String? = null,
  val features: Set<String> = emptySet(),
  val deprecated: Boolean = false,
)
