/*
 * Gives untitled chat sessions a generated name once they have been quiet for a set period. Each
 * untitled session paired with its last update time gets its own launched job, which waits, asks
 * the AI client for a title and stores any result in a write transaction.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.rhizome.WallClockEntity
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger

class ChatRenameWorker(private val period: Duration) : suspend (AiClientGateway) -> Unit {

    override suspend fun invoke(client: AiClientGateway) {
        each(ChatSessionEntity)
            .filter { it.title == null }
            .map { it to it.updated }
            .launchOnEach { (chatSession, updated) ->
                val delayTime = period - (WallClockEntity.now() - updated)
                delay(delayTime)
                Logger.info { "Will generate a name for session ${chatSession.id}" }
                val title = chatSession.withLoadedContent { renameStoredChat(client, this) }
                if (title != null) {
                    Logger.info { "Renamed chat session ${chatSession.id} to $title" }
                    change { chatSession.setTitle(title) }
                }
            }
    }
}
