package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState

import fleet.kernel.transactor

import kotlinx.coroutines.Deferred

/**
 * Marks the interactive request [requestId] as cancelled, both at the function and in the chat, in
 * one transaction, so the two never disagree.
 */
internal suspend fun cancelChatRequest(
  request: LlmFunctionUpdateEvent.InteractiveRequest,
  storage: ChatStorageEntity,
  requestId: String,
): Deferred<Change> = transactor().changeAsync {
  request.request.updateState(InteractiveRequestState.Cancelled)
  storage.updateInteractiveRequest(requestId) { it.copy(state = InteractiveRequestState.Cancelled) }
}
