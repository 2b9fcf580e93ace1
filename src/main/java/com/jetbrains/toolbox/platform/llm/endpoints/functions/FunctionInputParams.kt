package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.serialization.json.JsonObject

/**
 * The input parameters of an [LlmFunction]: the JSON schema of each parameter by name, and the
 * names of the parameters that must be given.
 */
class FunctionInputParams(
  val params: JsonObject,
  val required: List<String>,
) {
  companion object {
    val NO_PARAMS: FunctionInputParams = FunctionInputParams(JsonObject(emptyMap()), emptyList())
  }
}
