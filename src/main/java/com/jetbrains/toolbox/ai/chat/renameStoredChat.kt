/*
 * Runs the RenameChat task for a stored chat through the given client and returns its String
 * result.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.tasks.RenameChat

suspend fun renameStoredChat(client: AiClientGateway, entity: ChatStorageEntity): String =
  RenameChat.execute(client, entity)
