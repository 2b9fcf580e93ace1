/*
 * Converts a function entity into a Grazie LLMTool, rebuilding its input parameters as a JSON
 * object with type "object", properties and required.
 */
package com.jetbrains.toolbox.ai.chat.mcp

import ai.grazie.model.llm.chat.tool.LLMTool
import ai.grazie.utils.json.JSONObject
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

fun LlmFunctionEntity.toGrazieTool(): LLMTool {
    return LLMTool(id, info.description, LLMTool.Parameters(JSONObject(function.params.toJson())))
}

private fun FunctionInputParams.toJson() = buildJsonObject {
    put("type", JsonPrimitive("object"))
    put("properties", buildJsonObject {
        // A primitive parameter value is copied as it is; any other value is read as an object and
        // cut down to type (default "string"), description (default empty) and items when present.
        params.onEach {
            val value = it.value
            when (value) {
                is JsonPrimitive -> put(it.key, value)
                else -> put(it.key, buildJsonObject {
                    put("type", value.jsonObject["type"] ?: JsonPrimitive("string"))
                    put("description", value.jsonObject["description"] ?: JsonPrimitive(""))
                    value.jsonObject["items"]?.let { item -> put("items", item) }
                })
            }
        }
    })
    // Each required name becomes a string element, in the same order.
    put("required", buildJsonArray { required.onEach { add(JsonPrimitive(it)) } })
}
