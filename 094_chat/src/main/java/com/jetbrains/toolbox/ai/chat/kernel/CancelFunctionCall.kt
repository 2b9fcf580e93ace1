/*
 * Marks a function call as cancelled by storing a failure event as its response. The transactor
 * applies this asynchronously, and the Deferred change is returned so callers can choose whether
 * to await the commit.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent

import fleet.kernel.transactor

import kotlinx.coroutines.Deferred

internal suspend fun cancelFunctionCall(
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall,
): Deferred<Change> {
  val transactor = transactor()
  return transactor.changeAsync {
    val error = FunctionResponseEvent.FailureEvent("Function call has been cancelled")
    // The first lambda swaps only the response of an existing entry. The second builds a new
    // FunctionResponse at the supplied index, linked to the call's external id.
    storage.updateLastResponseOrCreateNew(this, call.functionId, {
      it.copy(
        response = error
      )
    }, { index ->
      ChatMessage.FunctionResponse(
        index = index,
        functionCallExternalId = call.externalId,
        functionId = call.functionId,
        response = error
      )
    })
  }
}
