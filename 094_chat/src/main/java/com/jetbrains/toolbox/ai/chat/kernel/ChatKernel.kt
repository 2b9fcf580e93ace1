/*
 * Runs a chat function call by finding the function entity for the call's id and invoking it with
 * the call's text parsed as JSON arguments.
 */
package com.jetbrains.toolbox.ai.chat.kernel

import com.jetbrains.toolbox.ai.chat.message.ChatMessage
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal suspend fun callFunction(functionCall: ChatMessage.FunctionCall): LlmFunctionCallProcess {
    val functionEntity =
        LlmFunctionEntity.findForId(functionCall.functionId)
            ?: return LlmFunctionCallProcess.failed("Function with id '${functionCall.functionId}' is not found")

    // Blank text becomes null and then "{}", so a call with no arguments gets an empty JSON
    // object; text that is not a JSON object makes jsonObject throw.
    return functionEntity.call(Json.parseToJsonElement(functionCall.text.ifBlank { null } ?: "{}").jsonObject)
}
