/*
 * Runs the reply step for chat sessions in the Processing state. For each one it loads the
 * content, runs one interaction through ChatKernel, then moves the session to function calling or
 * back to idle, even if the interaction throws or is cancelled.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatState
import com.jetbrains.toolbox.ai.chat.kernel.ChatKernel
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.model.AiClientGateway
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import kotlin.collections.lastOrNull
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ChatReplyWorker : suspend (AiClientGateway) -> Unit {

    override suspend fun invoke(client: AiClientGateway) {
        each(ChatSessionEntity)
            .filter { it.state == ChatState.Processing }
            .launchOnEach { session ->
                session.withLoadedContent {
                        var functionsCalled = false
                        try {
                            ChatKernel.performChatInteraction(client, session, this)
                            // Set only when the interaction returns normally, so an exception or
                            // cancellation leaves it false and the session goes idle.
                            functionsCalled = messages.lastOrNull() is ChatMessage.FunctionCall
                        } finally {
                            // NonCancellable lets the suspending state change finish even when
                            // this job has been cancelled.
                            withContext(NonCancellable) {
                                change {
                                    if (functionsCalled) {
                                        session.startFunctionCalling() // the last message asks for a function call
                                    } else {
                                        session.goIdle()
                                    }
                                }
                            }
                        }
                    }
                }
    }
}
