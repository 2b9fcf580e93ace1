/*
 * Watches chat sessions in the FunctionsCalling state and, for each, runs the pending function
 * calls against its loaded content before calling startProcessing.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.kernel.ChatKernel
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway

import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

suspend fun runFunctionCallingWorker(client: AiClientGateway) {
  val functionCallsQuery = each(ChatSessionEntity).filter { it.state == ChatState.FunctionsCalling }
  functionCallsQuery.launchOnEach { session ->
    session.withLoadedContent { val storageEntity = this
      // the pending calls are the trailing run of function-call messages
      val expectedToolCalls = storageEntity.messages
        .takeLastWhile { it is ChatMessage.FunctionCall }
        .map { it as ChatMessage.FunctionCall }
      ChatKernel.performFunctionCall(session, storageEntity, expectedToolCalls)
      // Applied in its own transaction only after performFunctionCall returns.
      change { session.startProcessing() }
    }
  }
}
