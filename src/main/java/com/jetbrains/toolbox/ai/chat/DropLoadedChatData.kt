/*
 * Drops a chat's loaded state by deleting its load marker entity in an asynchronous transaction.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

private class DropLoadedChatData(
  private val marker: ChatLoadMarkerEntity,
  private val sessionId: String,
) {
  /**
   * Await suspends the caller until the deletion is applied, and the resulting Change is returned.
   */
  suspend operator fun invoke(scope: CoroutineScope): Change = transactor().changeAsync {
    Logger.info { "Load state ended for $sessionId, dropping in-memory data" }
    delete(marker)
  }.await()
}
