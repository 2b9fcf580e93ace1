/*
 * Contract for a chat backend: streams LlmResponse items for messages sent to a chosen LLMPointer,
 * optionally offering functions, and lists the profiles and the default one.
 */
package com.jetbrains.toolbox.ai.chat.model

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import kotlinx.coroutines.flow.Flow

interface AiClientGateway {
    suspend fun chat(
        pointer: LLMPointer,
        messages: List<ChatMessage>,
        functions: List<LlmFunctionEntity> = emptyList()
    ): Flow<LlmResponse>

    suspend fun getProfiles(): List<LLMPointer>

    suspend fun getDefaultProfile(): LLMPointer
}
