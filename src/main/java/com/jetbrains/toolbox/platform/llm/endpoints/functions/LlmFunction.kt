package com.jetbrains.toolbox.platform.llm.endpoints.functions

import kotlinx.serialization.json.JsonObject

/**
 * A function that a language model may call: a chat model through function calling, or an MCP
 * client through the built-in MCP server.
 */
interface LlmFunction {
  val name: String
  val description: String?
  val params: FunctionInputParams

  /**
   * Starts the call with the arguments the model gave; the answer comes through the updates of the
   * returned process.
   */
  suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess
}
