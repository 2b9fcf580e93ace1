/*
 * Models each chat entry as one variant of a sealed message type, ready for JSON through kotlinx
 * serialization. Every variant carries an order number and reports a ChatMessageType. All variants
 * but Simple fix that type in the class body rather than taking it as input. Encoded JSON names
 * the concrete variant in a "$t" property, so decoding picks the subclass from that key, not from
 * type.
 */
package com.jetbrains.toolbox.ai.chat.message

import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The backslash keeps Kotlin from reading $t as a string template, so the discriminator key is the
 * literal text $t.
 */
@Serializable
@JsonClassDiscriminator("\$t")
sealed interface ChatMessage {

    /**
     * Every variant takes order as its first constructor parameter.
     */
    val order: Int

    /**
     * Several variants share one value here, so matching on the subclass tells messages apart more
     * precisely than matching on type.
     */
    val type: ChatMessageType

    @Serializable
    data class User(override val order: Int, val text: String) : ChatMessage {
        override val type = ChatMessageType.User
    }

    @Serializable
    data class AssistantInProgress(
        override val order: Int,
        val text: String,
        val generationSpeed: TextGenerationSpeed
    ) : ChatMessage {
        /**
         * Both assistant variants report Assistant, so type alone cannot tell an in-progress reply
         * from a completed one.
         */
        override val type = ChatMessageType.Assistant
    }

    @Serializable
    data class AssistantCompleted(override val order: Int, val text: String) : ChatMessage {
        override val type = ChatMessageType.Assistant
    }

    /**
     * The only variant whose type is a constructor field, so it can carry any ChatMessageType.
     */
    @Deprecated("Deprecated, do not use")
    @Serializable
    data class Simple(override val order: Int, val text: String, override val type: ChatMessageType) : ChatMessage

    /**
     * externalId defaults to null, so JSON that lacks that key still decodes.
     */
    @Serializable
    data class FunctionCall(
        override val order: Int,
        val functionId: String,
        val text: String,
        val info: FunctionInfo,
        val externalId: String? = null
    ) : ChatMessage {
        override val type = ChatMessageType.FunctionCall
    }

    @Serializable
    data class ToolCall(override val order: Int, val text: String, val toolId: String, val tool: String) : ChatMessage {
        override val type = ChatMessageType.ToolCall
    }

    /**
     * When the completed and externalId keys are absent, they decode as false and null.
     */
    @Serializable
    data class FunctionResponse(
        override val order: Int,
        val functionId: String,
        val lastResponse: FunctionResponseEvent,
        val completed: Boolean = false,
        val externalId: String? = null
    ) : ChatMessage {
        override val type = ChatMessageType.Function
    }

    /**
     * It has the same fields as ToolCall, so only the class and its type tell a response from a
     * call.
     */
    @Serializable
    data class ToolResponse(
        override val order: Int,
        val text: String,
        val toolId: String,
        val tool: String
    ) : ChatMessage {
        override val type = ChatMessageType.Tool
    }

    /**
     * Its type is InteractiveDataRequest, which does not follow the class name.
     */
    @Serializable
    data class FunctionInteractiveRequest(
        override val order: Int,
        val id: String,
        val message: String,
        val state: InteractiveRequestState
    ) : ChatMessage {
        override val type = ChatMessageType.InteractiveDataRequest
    }

    @Serializable
    data class System(override val order: Int, val text: String) : ChatMessage {
        override val type = ChatMessageType.System
    }

}
