package ai.grazie.model.llm.chat.tool

import ai.grazie.utils.json.JSONObject
import kotlinx.serialization.Serializable

/**
 * A tool the model may call: its name, what it does, and the JSON schema of its arguments.
 */
@Serializable
data class LLMTool(val name: String, val description: String?, val parameters: Parameters) {
  @Serializable
  data class Parameters(val schema: JSONObject)
}
