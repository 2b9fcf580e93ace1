/*
 * Adapts a Grazie API gateway client to the app's AiClientGateway interface. chat converts the
 * ChatMessage history and function definitions into a v7 streaming chat request, then maps each
 * streamed chunk to an LlmResponse, dropping chunks that are neither text nor function calls.
 * getProfiles fetches profiles and turns usable ones into LLMPointer values. The companion create
 * builds the authenticated client from a server URL and a JWT.
 */
package com.jetbrains.toolbox.ai.chat.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.dto.v8.LLMProfileDTO
import ai.grazie.model.llm.prompt.LLMPromptID
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.mcp.createGrazieFunction
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import com.jetbrains.toolbox.getVersionNumber
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class GrazieClientGateway(private val client: SuspendableAPIGatewayClient) : AiClientGateway {
    override suspend fun chat(
        profile: LLMPointer,
        messages: List<ChatMessage>,
        llmFunctions: List<LlmFunctionEntity>,
    ): Flow<LlmResponse> = client
        .llm()
        .v7()
        .chat {
            // Every request uses the same prompt ID; only the profile comes from the caller's
            // pointer.
            prompt = LLMPromptID.TEST
            this.profile = LLMProfileID(profile.profile)
            // buildChat throws if the history holds an in-progress assistant message, so callers
            // must finish or drop that message before calling chat.
            this.messages = messages.buildChat()
            // The functions block is only added when at least one function is supplied, so a plain
            // chat request carries no function section.
            if (llmFunctions.isNotEmpty()) {
                functions {
                    llmFunctions.forEach { function ->
                        createGrazieFunction(this, function)
                    }
                }
            }
        }.mapNotNull { raw ->
            when (raw) {
                is LLMStreamFunctionCall -> LlmResponse.FunctionCall(raw.content, raw.name)
                is LLMStreamText -> LlmResponse.Message(raw.content)
                else -> null
            }
        }

    /**
     * Messages are appended in list order, so turn order is kept, and an empty list builds an
     * empty chat. FunctionInteractiveRequest entries are skipped silently. AssistantInProgress and
     * any unmatched type throw IllegalStateException through error.
     */
    private fun List<ChatMessage>.buildChat(): LLMChat {
        val builder = LLMChat.Builder()
        forEach {
            when (it) {
                is ChatMessage.AssistantInProgress -> error("May not build chats with in-progress assistant message")
                is ChatMessage.FunctionResponse -> builder.function(it.functionId, it.lastResponse.responseText)
                is ChatMessage.FunctionCall -> builder.assistant(it.functionId, it.text)
                is ChatMessage.User -> builder.user(it.text)
                is ChatMessage.AssistantCompleted -> builder.assistantText(it.text)
                is ChatMessage.System -> builder.system(it.text)
                is ChatMessage.ToolCall -> builder.assistantToolCall(it.toolId, it.tool, it.text)
                is ChatMessage.ToolResponse -> builder.toolResponse(it.toolId, it.tool, it.text)
                is ChatMessage.FunctionInteractiveRequest -> Unit
                else -> error("Unexpected message with type ${it.type}")
            }
        }
        return builder.build()
    }

    /**
     * A profile is kept only if its features include "Chat" and it is not deprecated. For example,
     * a profile with id "x" and a null modelName becomes a pointer whose display name is also "x".
     */
    private fun fromProfiles(profiles: List<LLMProfileDTO>): List<LLMPointer> = profiles
        .filter { "Chat" in it.features }
        .filterNot { it.deprecated }
        .map {
            LLMPointer(
                profile = it.id.id,
                provider = LLMProvider.fromString(it.provider),
                displayName = it.modelName ?: it.id.id,
                internalProfile = it.id.id,
            )
        }

    override suspend fun getProfiles(): List<LLMPointer> = client
        .llm()
        .profilesV3().let(::fromProfiles)

    /**
     * Returns a fixed constant without checking it against the profiles from getProfiles.
     */
    override suspend fun getDefaultProfile(): LLMPointer = LLMPointer.GPT_4O

    companion object {
        /**
         * The token is sent as the JWT, and the agent version comes from the build's version
         * number.
         */
        fun create(
            serverUrl: String,
            token: String,
        ) = GrazieClientGateway(
            SuspendableAPIGatewayClient(
                serverUrl = serverUrl,
                client = SuspendableHTTPClient.WithV5(
                    client = GrazieKtorHTTPClient.Client.default,
                    auth = AuthData(
                        grazieAgent = GrazieAgent(
                            name = "JetBrains Station",
                            version = Build.getVersionNumber()
                        ),
                        jwt = token,
                    )
                )
            )
        )
    }
}
