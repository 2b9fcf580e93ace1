/*
 * Records an exception from a function call as a FailureEvent response. This runs in an
 * asynchronous transaction whose Deferred change is returned.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent

import fleet.kernel.transactor

import kotlinx.coroutines.Deferred

internal suspend fun failFunctionCall(
  e: Throwable,
  storage: ChatStorageEntity,
  call: ChatMessage.FunctionCall
): Deferred<Change> {
  val transactor = transactor()
  return transactor.changeAsync {
    // An exception with a null message, such as RuntimeException(), is stored as "Unknown error".
    val error = e.message ?: "Unknown error"
    val errorEvent = FunctionResponseEvent.FailureEvent(
      error = error
    )
    // Unlike completeFunctionCall, this leaves done untouched on an existing response, and a new
    // response gets the constructor's default for done.
    storage.updateLastResponseOrCreateNew(this, call.functionId, {
      it.copy(
        response = errorEvent
      )
    }, { index ->
      ChatMessage.FunctionResponse(
        index = index,
        functionCallExternalId = call.externalId,
        functionId = call.functionId,
        response = errorEvent
      )
    })
  }
}
