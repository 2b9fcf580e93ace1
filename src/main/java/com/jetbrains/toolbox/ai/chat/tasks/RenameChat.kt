/*
 * Generates a short title for a stored chat using the default profile. It sends a system
 * instruction, a user request, and one user message holding a transcript of the chat, then joins
 * the text of the streamed replies.
 */
package com.jetbrains.toolbox.ai.chat.tasks

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import kotlinx.coroutines.flow.toList

object RenameChat {

    suspend fun execute(client: AiClientGateway, chat: ChatStorageEntity): String {
        val model = client.getDefaultProfile()

        val messages = buildList {
            add(
                ChatMessage.System(
                    0,
                    "You are a function that generates titles for chats. You must respond with the suggested title and nothing else. Title must be concise and at most 3 words."
                )
            )
            add(ChatMessage.User(1, "Following is the dump of chat between Assistant and User. Suggest the title in response."))
            add(
                ChatMessage.User(
                    2,
                    text = chat.messages.mapNotNull {
                        // Only user and completed assistant messages go into the transcript, each
                        // prefixed with its type name and separated by blank lines; all other
                        // kinds are dropped.
                        when (it) {
                            is ChatMessage.User -> "${it.type.name}:${it.text}"
                            is ChatMessage.AssistantCompleted -> "${it.type.name}:${it.text}"
                            else -> {
                                null
                            }
                        }
                    }.joinToString("\n\n")
                )
            )
        }
        // toList waits for the whole flow to finish; responses that are not Message add empty
        // strings, so the title is the concatenated message text.
        return client.chat(model, messages).toList().joinToString("") {
            (it as? LlmResponse.Message)?.text ?: ""
        }
    }
}
