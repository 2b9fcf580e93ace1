package com.jetbrains.toolbox.platform.llm.endpoints.functions

import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolInteractiveRequestEntity

/**
 * One update of a running function call.
 */
sealed interface LlmFunctionUpdateEvent {
  /** The call failed for [reason]. */
  data class Error(val reason: String) : LlmFunctionUpdateEvent

  /** The call is [progress] (0..1) done. */
  data class Progress(val progress: Float) : LlmFunctionUpdateEvent

  /** The call asks the user for input through [request] and waits for the answer. */
  data class InteractiveRequest(val request: LlmToolInteractiveRequestEntity) : LlmFunctionUpdateEvent

  /** The call finished with [result]. */
  data class Response(val result: List<FunctionResultContent>) : LlmFunctionUpdateEvent
}
