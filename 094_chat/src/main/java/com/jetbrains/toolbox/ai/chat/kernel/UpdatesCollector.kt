/*
 * Turns each update event from a function call into a chat-side response update and applies it
 * through ChatKernel to the given storage and call. Errors, text results and progress become
 * FunctionResponseEvent values. Interactive requests go instead to
 * ChatKernel.createAndWaitChatRequest, without the call.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

internal class UpdatesCollector(
    private val storage: ChatStorageEntity,
    private val call: ChatMessage.FunctionCall
) : FlowCollector<LlmFunctionUpdateEvent> {

    override suspend fun emit(update: LlmFunctionUpdateEvent) {
        Logger.trace { "function update event: $update" }

        // Events are handled one at a time, so each update is applied to storage before the next
        // one is received.
        when (update) {
            is LlmFunctionUpdateEvent.Error -> {
                val responseUpdate = FunctionResponseEvent.FailureEvent(update.reason)
                ChatKernel.applyResponseUpdate(storage, call, responseUpdate)
            }

            is LlmFunctionUpdateEvent.Response -> {
                // Only Text parts are kept, joined by newlines: parts Text("a"), a non-text part
                // and Text("b") give "a\nb", and a result with no Text parts gives an empty
                // string.
                val validText = update.result.filterIsInstance<FunctionResultContent.Text>().joinToString("\n") { it.text }
                val responseUpdate = FunctionResponseEvent.TextResponseEvent(validText)
                ChatKernel.applyResponseUpdate(storage, call, responseUpdate)
            }

            is LlmFunctionUpdateEvent.Progress -> {
                val responseUpdate = FunctionResponseEvent.ProgressBarEvent(update.progress)
                ChatKernel.applyResponseUpdate(storage, call, responseUpdate)
            }

            is LlmFunctionUpdateEvent.InteractiveRequest -> {
                ChatKernel.createAndWaitChatRequest(storage, update)
            }
        }
    }
}
