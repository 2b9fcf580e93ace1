/*
 * Adapts the Grazie API gateway client to the chat's AiClientGateway interface. chat turns the
 * app's ChatMessage history into an LLMChat through buildChat and the
 * functionCall/functionResponse builder helpers, attaches tools built from LlmFunctionEntity
 * values, and maps the streamed chunks to LlmResponse values. getProfiles converts the server's
 * profile list into LLMPointer values. The companion's create builds the authenticated client that
 * the gateway wraps.
 */
package com.jetbrains.toolbox.ai.chat.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.dto.v8.LLMProfileDTO
import ai.grazie.model.llm.prompt.LLMPromptID
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.mcp.toGrazieTool
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import org.tinylog.kotlin.Logger

class GrazieClientGateway(private val client: SuspendableAPIGatewayClient) : AiClientGateway {
    override suspend fun chat(
        profile: LLMPointer,
        messages: List<ChatMessage>,
        llmFunctions: List<LlmFunctionEntity>
    ): Flow<LlmResponse> {
        Logger.debug { "Sending Grazie chat request" }
        val response = client.llm.v8.chat {
            // The suppression lets this call reach a member that Kotlin would otherwise reject as
            // not visible. Every request is sent with this same prompt ID.
            @Suppress("INVISIBLE_MEMBER")
            setPrompt(LLMPromptID.TEST)
            setProfile(LLMProfileID(profile.profile))
            setMessages(buildChat(messages = messages))
            // Tools are set only when at least one function exists, so an empty list leaves tools
            // unset.
            if (llmFunctions.isNotEmpty()) setTools(llmFunctions.map { it.toGrazieTool() })
            setFunctions(null)
        }
        // Each chunk is logged at trace level before mapping. Tool-call chunks become FunctionCall
        // and text chunks become Message. mapNotNull drops every other chunk type from the flow.
        return response.onEach { Logger.trace { "Grazie chat response: $it" } }
            .mapNotNull { chunk ->
                when (chunk) {
                    is LLMStreamToolCall -> LlmResponse.FunctionCall(id = chunk.id, name = chunk.name, text = chunk.content)
                    is LLMStreamText -> LlmResponse.Message(chunk.content)
                    else -> null
                }
            }
    }

    /**
     * Messages are added in the order given. An in-progress assistant message throws
     * IllegalStateException, so callers must pass only completed turns. Interactive requests are
     * skipped, and any other unmatched type also throws.
     */
    private fun buildChat(messages: List<ChatMessage>): LLMChat = LLMChat.build {
        messages.forEach { message ->
            when (message) {
                is ChatMessage.User -> user(message.text)
                is ChatMessage.AssistantCompleted -> assistantText(message.text)
                is ChatMessage.AssistantInProgress -> error("May not build chats with in-progress assistant message")
                is ChatMessage.System -> system(message.text)
                is ChatMessage.FunctionCall -> functionCall(
                    grazieId = message.externalId,
                    name = message.functionId,
                    content = message.text
                )
                is ChatMessage.FunctionResponse -> functionResponse(
                    grazieId = message.externalId,
                    name = message.functionId,
                    result = message.lastResponse.responseText
                )
                is ChatMessage.FunctionInteractiveRequest -> {
                    // not sent to the model
                }
                else -> error("Unexpected message with type ${message.type}")
            }
        }
    }

    /**
     * A null grazieId writes the call as a plain assistant message. Otherwise it becomes a tool
     * call keyed by that id, which functionResponse reuses to pair the result with the call.
     */
    private fun LLMChat.Builder.functionCall(grazieId: String?, name: String, content: String) {
        when (grazieId) {
            null -> assistant(name, content)
            else -> assistantToolCall(grazieId, name, content)
        }
    }

    /**
     * This mirrors functionCall: a null id yields a legacy function message, and a non-null id
     * yields a tool response.
     */
    private fun LLMChat.Builder.functionResponse(grazieId: String?, name: String, result: String) {
        when (grazieId) {
            null -> function(name, result)
            else -> toolResponse(grazieId, name, result)
        }
    }

    /**
     * Only non-deprecated profiles whose features include "Chat" are kept. The profile id fills
     * both the first and last LLMPointer fields. The display name falls back to the id, so a
     * profile "x" with no modelName is named "x".
     */
    private fun fromProfiles(profiles: List<LLMProfileDTO>): List<LLMPointer> = profiles
        .filter { dto -> "Chat" in dto.features }
        .filterNot { dto -> dto.deprecated }
        .map {
            LLMPointer(
                it.id.id,
                LLMProvider.fromString(it.provider),
                it.modelName ?: it.id.id,
                it.id.id
            )
        }

    override suspend fun getProfiles(): List<LLMPointer> =
        fromProfiles(client.llm.v8.profilesV8())

    /**
     * Returns a fixed constant and does not consult the profile list from getProfiles.
     */
    override suspend fun getDefaultProfile(): LLMPointer =
        LLMPointer.GPT_4O

    companion object {
        /**
         * Wraps the default Ktor client with v5 auth, carrying the token and an agent built from
         * the app name and build version.
         */
        fun create(serverUrl: String, token: String): GrazieClientGateway {
            val client = SuspendableAPIGatewayClient(
                serverUrl = serverUrl,
                client = SuspendableHTTPClient.WithV5(
                    delegate = GrazieKtorHTTPClient.Client.default,
                    auth = AuthData(
                        grazieAuthToken = token,
                        grazieAgent = GrazieAgent("JetBrains Station", Build.versionNumber)
                    ),
                ),
            )
            return GrazieClientGateway(client)
        }
    }
}
