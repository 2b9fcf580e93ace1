package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

private fun callFunction(functionCall: ChatMessage.FunctionCall): LlmFunctionCallProcess {
    // An unknown function id yields a failed process instead of throwing; blank argument text is
    // parsed as an empty JSON object.
    return LlmFunctionEntity.findForId(functionCall.functionId)?.let { functionEntity ->
        functionEntity.call(Json.parseToJsonElement(functionCall.text.ifBlank { "{}" }).jsonObject)
    } ?: LlmFunctionCallProcess.failed("Function not found")
}
