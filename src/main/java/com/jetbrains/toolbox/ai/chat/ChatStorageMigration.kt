package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.ChatMessageType
import fleet.kernel.change
import org.tinylog.kotlin.Logger

/**
 * Migrates [ChatStorageEntity] chat messages from one version to the newer version.
 *
 * Add cases to the `when` statement for message type conversions.
 *
 * [sessionId] the chat session whose storage is migrated; also used for logging.
 */
internal class ChatStorageMigration(private val sessionId: String) {
  suspend operator fun invoke() {
    change {
      // A session without storage has nothing to migrate.
      val storage = ChatStorageEntity.findFor(sessionId) ?: return@change
      val messages = storage.messages
      val updatedMessages = messages.map { msg ->
        if (msg !is ChatMessage.Simple) return@map msg

        // Each converted message keeps its order and text; non-Simple messages and other types
        // pass through unchanged.
        when (msg.type) {
          ChatMessageType.User -> ChatMessage.User(msg.order, msg.text)

          ChatMessageType.Assistant -> ChatMessage.AssistantCompleted(msg.order, msg.text)

          else -> msg
        }
      }

      // Storage is rewritten only when some message was converted, so rerunning on migrated data
      // writes nothing.
      if (updatedMessages != messages) {
        storage.replaceMessages(updatedMessages)
        Logger.info { "Migration completed for chat session: $sessionId" }
      }
      else {
        Logger.debug { "No changes required for chat session: $sessionId (already in new format)"}
      }
    }
  }
}
