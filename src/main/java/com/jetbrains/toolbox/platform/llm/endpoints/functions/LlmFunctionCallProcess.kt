package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * A running call of an [LlmFunction]: its progress, interactive requests and its response or error,
 * in order.
 */
class LlmFunctionCallProcess(val updates: Flow<LlmFunctionUpdateEvent>) {
  companion object {
    fun textResponse(text: String): LlmFunctionCallProcess =
      LlmFunctionCallProcess(flowOf(LlmFunctionUpdateEvent.Response(listOf(FunctionResultContent.Text(text)))))

    fun failed(reason: String): LlmFunctionCallProcess =
      LlmFunctionCallProcess(flowOf(LlmFunctionUpdateEvent.Error(reason)))
  }
}
