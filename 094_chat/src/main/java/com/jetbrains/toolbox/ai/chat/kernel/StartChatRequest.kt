/*
 * Stores an interactive request from the LLM as a chat message, then launches a coroutine that
 * waits for its response.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import fleet.kernel.change

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalUuidApi::class)
internal suspend fun CoroutineScope.startChatRequest(storage: ChatStorageEntity, request: LlmFunctionUpdateEvent.InteractiveRequest): Job {
  // This random id ties the stored message to the response awaited later, and the same id is
  // passed on to awaitChatResponse.
  val requestId = Uuid.random().toString()

  // The message is committed before the waiter is launched, so the request is already in storage
  // when its response is awaited.
  change {
    storage.appendRawMessage(this) { index: Int ->
      ChatMessage.FunctionInteractiveRequest(
        index = index,
        requestId = requestId,
        request = request.request.message,
        state = request.request.state
      )
    }
  }

  // Cancelling the returned Job makes awaitChatResponse catch the cancellation and call
  // cancelChatRequest.
  return launch {
    awaitChatResponse(storage, requestId, request)
  }
}
