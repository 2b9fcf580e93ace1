/*
 * Serializable states a chat can be in: idle, processing, or calling functions.
 */
package com.jetbrains.toolbox.ai.chat.entities

import kotlinx.serialization.Serializable

@Serializable
enum class ChatState {
    Idle,
    Processing,
    FunctionsCalling,
}
