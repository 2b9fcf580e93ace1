/*
 * Watches chat sessions whose title is null, waits for each one to go a set period without
 * updates, then asks the AI client for a title and stores it in a change block.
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
import kotlinx.coroutines.delay
import org.tinylog.kotlin.Logger
import kotlin.time.Duration

private class RenameUntitledChats(
  private val period: Duration,
) {
  /**
   * With a 10-minute period and a session last updated 4 minutes ago, the wait is 6 minutes; for a
   * session older than the period the delay is non-positive and returns at once.
   */
  suspend operator fun invoke(client: AiClientGateway) {
    each(ChatSessionEntity)
      .filter { it.title == null }
      .map { x -> x to x.updated }
      .launchOnEach { (chatSession, updated) ->
        // Wait until the period has elapsed since the session's last update
        delay(period - (WallClockEntity.now() - updated))
        Logger.info { "Will generate a name for session ${chatSession.id}" }
        // When withLoadedContent yields null, the let block is skipped, so nothing is logged and
        // the title stays null.
        chatSession.withLoadedContent {
          generateTitle(client)
        }?.let {
          Logger.info { "Renamed chat session ${chatSession.id} to $it" }
          change {
            chatSession.setTitle(it)
          }
        }
      }
  }
}
