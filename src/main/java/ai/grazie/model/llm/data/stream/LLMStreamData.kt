package ai.grazie.model.llm.data.stream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chunk of a streamed model answer.
 */
@Serializable
sealed interface LLMStreamData

/** A piece of the answer's text. */
@Serializable
@SerialName("text")
data class LLMStreamText(val content: String) : LLMStreamData

/** A call of the tool [name] (call [id]) with the arguments [content] (JSON). */
@Serializable
@SerialName("tool_call")
data class LLMStreamToolCall(val id: String, val name: String, val content: String) : LLMStreamData

/** A legacy function call of [name] with the arguments [content] (JSON). */
@Serializable
@SerialName("function_call")
data class LLMStreamFunctionCall(val name: String, val content: String) : LLMStreamData

/** The answer ended; [reason] says why (stop, length, tool calls...). */
@Serializable
@SerialName("finish")
data class LLMStreamFinish(val reason: String? = null) : LLMStreamData
