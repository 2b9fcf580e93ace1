package ai.grazie.model.llm.chat.v5

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A conversation with a language model: its messages, oldest first.
 */
@Serializable
data class LLMChat(val messages: List<LLMChatMessage>) {
  constructor(vararg messages: LLMChatMessage) : this(messages.toList())

  /** Appends messages in the order of the calls. */
  class Builder {
    private val messages = ArrayList<LLMChatMessage>()

    fun system(content: String) {
      messages += LLMChatSystemMessage(content)
    }

    fun user(content: String) {
      messages += LLMChatUserMessage(content)
    }

    fun assistantText(content: String) {
      messages += LLMChatAssistantMessageText(content)
    }

    /** A legacy function call of the assistant: [functionName] called with the arguments [content]. */
    fun assistant(functionName: String, content: String) {
      messages += LLMChatAssistantMessage(content = null, functionCall = LLMChatAssistantMessage.FunctionCall(functionName, content))
    }

    /** A tool call of the assistant; the tool's answer refers to it by [id]. */
    fun assistantToolCall(id: String, toolName: String, content: String) {
      messages += LLMChatAssistantMessageTool(id, toolName, content)
    }

    /** The result of a legacy function call. */
    fun function(functionName: String, content: String) {
      messages += LLMChatFunctionMessage(functionName, content)
    }

    /** The answer to the tool call [id]. */
    fun toolResponse(id: String, toolName: String, content: String) {
      messages += LLMChatToolMessage(id, toolName, content)
    }

    fun build(): LLMChat = LLMChat(messages.toList())
  }

  companion object {
    fun build(block: Builder.() -> Unit): LLMChat = Builder().apply(block).build()
  }
}

@Serializable
sealed interface LLMChatMessage

@Serializable
@SerialName("system")
data class LLMChatSystemMessage(val content: String) : LLMChatMessage

@Serializable
@SerialName("user")
data class LLMChatUserMessage(val content: String) : LLMChatMessage

@Serializable
@SerialName("assistant_text")
data class LLMChatAssistantMessageText(val content: String) : LLMChatMessage

/**
 * An assistant turn of the older function-calling form: text, a function call, or both.
 */
@Serializable
@SerialName("assistant")
data class LLMChatAssistantMessage(val content: String?, val functionCall: FunctionCall?) : LLMChatMessage {
  @Serializable
  data class FunctionCall(val functionName: String, val content: String)
}

@Serializable
@SerialName("assistant_tool")
data class LLMChatAssistantMessageTool(val id: String, val toolName: String, val content: String) : LLMChatMessage

@Serializable
@SerialName("function")
data class LLMChatFunctionMessage(val functionName: String, val content: String) : LLMChatMessage

@Serializable
@SerialName("tool")
data class LLMChatToolMessage(val id: String, val toolName: String, val content: String) : LLMChatMessage

/** The model's reasoning, kept in the conversation but not shown as an answer. */
@Serializable
@SerialName("reasoning")
data class LLMChatReasoningMessage(val content: String) : LLMChatMessage

/** An attachment (an image, say) given to the model as base64 data of [mediaType]. */
@Serializable
@SerialName("media")
data class LLMChatMediaMessage(val mediaType: String, val data: String) : LLMChatMessage
