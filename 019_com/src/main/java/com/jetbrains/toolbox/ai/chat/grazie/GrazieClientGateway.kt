/*
 * Bridges the chat feature to a Grazie API gateway. The factory wraps a token and a
 * version-stamped agent into a V5-authenticated Ktor client, and the instance then makes v8 LLM
 * calls through it. A chat request turns the local message history into an LLMChat and attaches
 * tool definitions only when functions are given. Streamed replies are logged and mapped to
 * LlmResponse, and replies that map to null are dropped. Profile listing keeps only non-deprecated
 * Chat profiles, and the default is a fixed pointer.
 */
package com.jetbrains.toolbox.ai.chat.grazie

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.GrazieAgent
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.profile.dto.v8.LLMProfileDTO
import ai.grazie.model.llm.prompt.LLMPromptID
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.getVersionNumber
import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.llm.LLMProvider
import com.jetbrains.toolbox.ai.chat.mcp.toGrazieTool
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import com.jetbrains.toolbox.ai.chat.model.LlmResponse
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import org.tinylog.kotlin.Logger

/**
 * Every call goes through the injected gateway client, so tests or callers can supply any
 * configured instance instead of using create.
 */
class GrazieClientGateway(
    private val client: SuspendableAPIGatewayClient
) : AiClientGateway
{

    companion object {

        fun create(
            serverUrl: String,
            token: String,
        ): GrazieClientGateway {
            // The agent name and build version travel with the token in the auth data attached to
            // each request.
            val grazieHttp: SuspendableHTTPClient = SuspendableHTTPClient.WithV5(
                client = GrazieKtorHTTPClient.Client.default,
                auth = AuthData(
                    token = token,
                    agent = GrazieAgent("JetBrains Station", Build.getVersionNumber()),
                ),
            )
            return GrazieClientGateway(SuspendableAPIGatewayClient(serverUrl, grazieHttp))
        }

    }

    override suspend fun chat(
        profile: LLMPointer,
        messages: List<ChatMessage>,
        llmFunctions: List<LlmFunctionEntity>,
    ): Flow<LlmResponse> {
        Logger.debug { "Sending Grazie chat request" }
        // The response is a Flow, so nothing is sent until a collector starts collecting it.
        return client.llm().v8().chat {
            prompt = LLMPromptID.TEST
            this.profile = LLMProfileID(profile.profile)
            this.messages = buildChat(messages)
            // With no functions, tools stays unset rather than becoming an empty list.
            if (llmFunctions.isNotEmpty()) {
                tools = llmFunctions.map { it.toGrazieTool() }
            }
            // Tool definitions go only through tools, so the separate functions field is always
            // cleared.
            functions = null
        }
            .onEach { Logger.debug { "Received Grazie chat response: $it" } }
            .mapNotNull { response -> response.map() }
    }

    // Messages are added in list order. An in-progress assistant message or an unknown type
    // throws, and interactive function requests are silently skipped.
    private fun buildChat(messages: List<ChatMessage>): LLMChat {
        val builder = LLMChat.Builder()
        messages.forEach { msg ->
            when (msg) {
                is ChatMessage.AssistantInProgress -> error("May not build chats with in-progress assistant message")
                is ChatMessage.FunctionResponse -> builder.functionResponse(msg.externalId, msg.functionId, msg.lastResponse.responseText)
                is ChatMessage.FunctionCall -> builder.functionCall(msg.externalId, msg.functionId, msg.text)
                is ChatMessage.User -> builder.user(msg.text)
                is ChatMessage.AssistantCompleted -> builder.assistantText(msg.text)
                is ChatMessage.System -> builder.system(msg.text)
                is ChatMessage.FunctionInteractiveRequest -> {}
                else -> error("Unexpected message with type ${msg.type}")
            }
        }
        return builder.build()
    }

    // Without a Grazie id, the call becomes a plain assistant message named after the function.
    // With an id, it becomes a tool call keyed by that id.
    private fun LLMChat.Builder.functionCall(grazieId: String?, name: String, content: String) {
        if (grazieId == null)
            assistant(name, content)
        else
            assistantToolCall(grazieId, name, content)
    }

    // Mirrors functionCall, so a response pairs with its call: a null id gives a function message,
    // and an id gives a tool response.
    private fun LLMChat.Builder.functionResponse(grazieId: String?, name: String, result: String) {
        if (grazieId == null)
            function(name, result)
        else
            toolResponse(grazieId, name, result)
    }

    override suspend fun getProfiles(): List<LLMPointer> {
        return fromProfiles(client.llm().v8().profilesV8())
    }

    override suspend fun getDefaultProfile(): LLMPointer {
        return LLMPointer.GPT_4O
    }

    // For example, a non-deprecated profile with features ["Chat"] and a null modelName yields a
    // pointer whose display name is its id.
    private fun fromProfiles(profilesMap: List<LLMProfileDTO>): List<LLMPointer> {
        val newModels = profilesMap
            .filter { "Chat" in it.features }
            .filterNot { it.deprecated }
            .map {
                // Profile and modelId both take the profile id string.
                LLMPointer(
                    profile = it.id.id,
                    provider = LLMProvider.fromString(it.provider),
                    modelDisplayName = it.modelName ?: it.id.id,
                    modelId = it.id.id,
                )
            }

        return newModels
    }

}
