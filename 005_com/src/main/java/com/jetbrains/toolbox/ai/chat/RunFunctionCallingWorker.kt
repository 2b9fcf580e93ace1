/*
 * Builds a query over chat sessions whose state is FunctionsCalling and launches
 * functionCallingHandler for each session the query matches.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

suspend fun runFunctionCallingWorker(gateway: AiClientGateway) {
    val functionCallingQuery =
        each(ChatSessionEntity)
            .filter { it.state == ChatState.FunctionsCalling }

    functionCallingQuery.launchOnEach(functionCallingHandler)
}
