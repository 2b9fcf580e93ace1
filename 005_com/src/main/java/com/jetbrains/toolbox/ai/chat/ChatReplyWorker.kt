package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway

import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

/**
 * Launches a handler for each chat session that is in the processing state.
 */
internal suspend fun chatReplyWorker(client: AiClientGateway) {
    // Only sessions whose state is Processing match, and each match gets its own handler sharing
    // one client.
    val query = ChatSessionEntity.each().filter { it.state == ChatState.Processing }
    query.launchOnEach {
        chatReplyWorkerHandler(client)
    }
}
