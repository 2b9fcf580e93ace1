/*
 * Suspends while draining a function call's update flow, passing each event to an UpdatesCollector
 * tied to the given storage and call.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess

internal suspend fun collectFunctionUpdates(
    callProcess: LlmFunctionCallProcess,
    storage: ChatStorageEntity,
    call: ChatMessage.FunctionCall
) {
    val collector = UpdatesCollector(storage, call)
    callProcess.updates.collect(collector)
}
