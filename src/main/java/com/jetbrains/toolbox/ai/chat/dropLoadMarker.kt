/*
 * Deletes a chat load marker in one transaction, suspends until that change is applied, and
 * returns the resulting Change.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.Change
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity

import fleet.kernel.transactor

import org.tinylog.kotlin.Logger

internal suspend fun dropLoadMarker(marker: ChatLoadMarkerEntity, sessionId: String): Change {
  return transactor().changeAsync {
    Logger.info { "Load state ended for $sessionId, dropping in-memory data" }
    delete(marker)
  }.await()
}
