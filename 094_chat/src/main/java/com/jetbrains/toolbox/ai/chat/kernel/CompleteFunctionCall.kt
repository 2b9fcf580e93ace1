/*
 * Marks a function call as finished in an asynchronous transaction and returns the Deferred change
 * to the caller.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent

import fleet.kernel.transactor

import kotlinx.coroutines.Deferred

internal suspend fun completeFunctionCall(
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall
): Deferred<Change> {
  val transactor = transactor()
  return transactor.changeAsync {
    // An existing response keeps its content and only gains done = true. A new one carries
    // EmptyResponse, so a call with no output still ends with a finished response.
    storage.updateLastResponseOrCreateNew(this, call.functionId, { it.copy(done = true) }, { index ->
      ChatMessage.FunctionResponse(
        index = index,
        functionCallExternalId = call.externalId,
        functionId = call.functionId,
        response = FunctionResponseEvent.EmptyResponse,
        done = true
      )
    })
  }
}
