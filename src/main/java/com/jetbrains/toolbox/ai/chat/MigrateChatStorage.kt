/*
 * Rewrites a session's stored messages from the generic Simple form into typed User and
 * AssistantCompleted messages within one change, keeping each order and text, and writes back only
 * if something changed.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.ChatMessageType

import fleet.kernel.change

import org.tinylog.kotlin.Logger

internal suspend fun migrateChatStorage(sessionId: String) = change {
  // A session with no storage entity is left untouched.
  val entity = ChatStorageEntity.findFor(sessionId) ?: return@change
  val originalMessages = entity.messages
  val updatedMessages = originalMessages.map { message ->
    if (message is ChatMessage.Simple) {
      val updated = when (message.type) {
        ChatMessageType.User -> ChatMessage.User(message.order, message.text)
        ChatMessageType.Assistant -> ChatMessage.AssistantCompleted(message.order, message.text)
        else -> null
      }
      // Simple messages of any other type are kept as they are.
      updated ?: message
    }
    else {
      message
    }
  }
  // Compares the lists by equality, so a session that is already migrated causes no write.
  if (updatedMessages != originalMessages) {
    entity.replaceMessages(updatedMessages)
    Logger.info { "Migration completed for chat session: $sessionId" }
  }
  else {
    Logger.debug { "No changes required for chat session: $sessionId (already in new format)" }
  }
}
