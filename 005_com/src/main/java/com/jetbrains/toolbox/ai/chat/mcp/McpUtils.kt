/*
 * Turns an LlmFunctionEntity into a function on a Grazie LLMFunctionsBuilder, named by the entity
 * id and described by its info text. Its parameters come from parseParams, which builds a
 * JSON-schema-like object: each input parameter goes under "properties", and the required names
 * form the "required" array.
 */
package com.jetbrains.toolbox.ai.chat.mcp

import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.function.LLMFunctionsBuilder
import ai.grazie.utils.json.JSONObject

import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

fun LLMFunctionsBuilder.createGrazieFunction(llmFunction: LlmFunctionEntity) {
    function {
        name = llmFunction.id
        description = llmFunction.info.description
        parameters = parseParams(llmFunction.function.params)
    }
}

// Builds a JSON schema object ("type", "properties", "required") from the function's input parameters.
private fun parseParams(funParams: FunctionInputParams): LLMFunctionParameters {
    val params = buildJsonObject {
        put("type", JsonPrimitive("object"))
        put("properties", buildJsonObject {
            funParams.params.forEach { (k, v) ->
                if (v is JsonPrimitive) {
                    // JsonNull is also a JsonPrimitive, so null and scalar values are copied as
                    // they stand.
                    put(k, v)
                } else {
                    // Non-primitive values must be JSON objects, as jsonObject throws on an array;
                    // only type, description and items are kept, so {"enum":[...]} becomes type
                    // "string" with an empty description.
                    put(k, buildJsonObject {
                        put("type", v.jsonObject["type"] ?: JsonPrimitive("string"))
                        put("description", v.jsonObject["description"] ?: JsonPrimitive(""))
                        v.jsonObject["items"]?.let { put("items", it) }
                    })
                }
            }
        })
        put("required", buildJsonArray { funParams.required.forEach { this.add(JsonPrimitive(it)); } })
    }
    return LLMFunctionParameters(JSONObject(params))
}
