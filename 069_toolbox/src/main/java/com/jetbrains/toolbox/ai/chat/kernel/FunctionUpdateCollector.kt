/*
 * Turns the update stream of one function call into chat storage changes, serving as the collector
 * in ChatKernel.performFunctionCall. Error, response and progress events each replace the call's
 * latest response state through ChatKernel.applyResponseUpdate, while an interactive request is
 * handed to ChatKernel.createAndWaitChatRequest.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.ai.chat.message.FunctionResponseEvent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class FunctionUpdateCollector(
    private val storage: ChatStorageEntity,
    private val call: ChatMessage.FunctionCall
) : FlowCollector<LlmFunctionUpdateEvent> {

    override suspend fun emit(value: LlmFunctionUpdateEvent) {
        Logger.trace { "function update event: $value" }
        when (value) {
            is LlmFunctionUpdateEvent.Error -> {
                ChatKernel.applyResponseUpdate(storage, call, FunctionResponseEvent.FailureEvent(value.reason))
            }

            is LlmFunctionUpdateEvent.Response -> {
                // Only text parts are kept, joined by newlines: parts "a" and "b" give "a", a
                // newline, then "b", and a result with no text parts gives an empty string.
                val eventMessage = value.result.filterIsInstance<FunctionResultContent.Text>()
                    .joinToString("\n") { it.text }
                ChatKernel.applyResponseUpdate(storage, call, FunctionResponseEvent.TextResponseEvent(eventMessage))
            }

            is LlmFunctionUpdateEvent.Progress -> {
                ChatKernel.applyResponseUpdate(storage, call, FunctionResponseEvent.ProgressBarEvent(value.progress))
            }

            is LlmFunctionUpdateEvent.InteractiveRequest -> {
                // This suspends until the request is answered or cancelled, which holds back the
                // next update of this call; the returned Job is not used.
                ChatKernel.createAndWaitChatRequest(storage, value)
            }
        }
    }
}
