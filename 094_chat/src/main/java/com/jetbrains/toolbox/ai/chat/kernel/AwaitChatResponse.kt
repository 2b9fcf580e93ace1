/*
 * Waits for the response to an interactive request that startChatRequest stored, then writes that
 * response into the request's state. If waiting or updating throws, the request goes to
 * cancelChatRequest instead.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import fleet.kernel.change

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun awaitChatResponse(
  storage: ChatStorageEntity,
  requestId: String,
  request: LlmFunctionUpdateEvent.InteractiveRequest,
) {
  try {
    val response = ChatKernel.waitForResponse(storage, requestId)
    // Reached only after waitForResponse returns, so the state update is committed as one kernel
    // change.
    change {
      request.request.updateState(response)
    }
  }
  catch (e: Throwable) {
    // Any failure, including cancellation, is recorded even if the coroutine is being cancelled
    withContext(NonCancellable) {
      cancelChatRequest(request, storage, requestId)
    }
  }
}
