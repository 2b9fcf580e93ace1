package ai.grazie.model.llm.prompt

import kotlinx.serialization.Serializable

/**
 * Names the purpose of a request to the AI service, for its accounting.
 */
@Serializable
@JvmInline
value class LLMPromptID(val id: String) {
  companion object {
    internal val TEST: LLMPromptID = LLMPromptID("test")
  }
}
