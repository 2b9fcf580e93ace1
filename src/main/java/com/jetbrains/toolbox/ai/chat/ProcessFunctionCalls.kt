/*
 * Runs the function calls that end a chat's message history through ChatKernel, then marks the
 * session as processing again inside a change transaction.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.kernel.ChatKernel
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import fleet.kernel.change

suspend fun processFunctionCalls(
    session: ChatSessionEntity,
    chatStorage: ChatStorageEntity
) {
    // Only the unbroken run of calls at the end is kept: for [user, call A, reply, call B, call C]
    // this gives [B, C], and if the last message is not a call the list is empty.
    val functionsCalls = chatStorage.messages.takeLastWhile { it is ChatMessage.FunctionCall }
        .map { it as ChatMessage.FunctionCall }
    ChatKernel.performFunctionCall(
        session,
        chatStorage,
        functionsCalls
    )
    change {
        session.startProcessing()
    }
}
