/*
 * An LLM reply is either plain text or a function call.
 */
package com.jetbrains.toolbox.ai.chat.model

sealed interface LlmResponse {
  data class Message(val text: String) : LlmResponse
  data class FunctionCall(val text: String, val name: String?, val id: String? = null) : LlmResponse
}
