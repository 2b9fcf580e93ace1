/*
 * Asks the default language model to title a chat. It sends a fixed instruction and a text dump of
 * the chat's user and completed assistant messages. It then joins the streamed text replies into
 * the returned title. The call suspends until the whole response stream has finished.
 */
package com.jetbrains.toolbox.ai.chat.tasks

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import kotlinx.coroutines.flow.toList

object RenameChat {

    suspend fun execute(
        client: AiClientGateway,
        chat: ChatStorageEntity,
    ): String {
        // The default profile is cast directly to LLMPointer, because chat() takes it as the model
        // target.
        val profile = client.getDefaultProfile() as LLMPointer

        // The three messages get ids 0, 1 and 2: the system rules, the request, and then the
        // transcript.
        val messages = buildList {
            add(
                ChatMessage.System(
                    0,
                    text = "You are a function that generates titles for chats. You must respond with the suggested title and nothing else. Title must be concise and at most 3 words."
                )
            )
            add(
                ChatMessage.User(
                    1,
                    text = "Following is the dump of chat between Assistant and User. Suggest the title in response."
                )
            )
            add(
                ChatMessage.User(
                    2,
                    text = chat.messages.mapNotNull {
                        // Only user and completed assistant messages are kept. Each becomes "<type
                        // name>:<text>", and they are joined with blank lines between them.
                        when (it) {
                            is ChatMessage.User -> "${it.type.name}:${it.text}"
                            is ChatMessage.AssistantCompleted -> "${it.type.name}:${it.text}"
                            else -> null
                        }
                    }.joinToString("\n\n")
                )
            )
        }

        // The whole stream is collected first. Only Message chunks add text, in order, so other
        // response kinds add nothing to the title.
        return client
            .chat(profile, messages)
            .toList()
            .joinToString("") { (it as? LlmResponse.Message)?.text ?: "" }
    }


}
