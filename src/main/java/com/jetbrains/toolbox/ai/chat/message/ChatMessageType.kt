/*
 * Lists the kinds of chat message, serializable with kotlinx serialization.
 */
package com.jetbrains.toolbox.ai.chat.message

import kotlinx.serialization.Serializable

/**
 * Entries serialize by name, so renaming one changes the encoded form.
 */
@Serializable
enum class ChatMessageType {
    User,
    Assistant,
    System,
    FunctionCall,
    Function,
    Tool,
    ToolCall,
    InteractiveDataRequest,
}
