/*
 * Exposes the app's built-in LLM functions as MCP tools and runs them on request. builtinTools
 * lists them under a "tb_" name prefix. callBuiltinTool maps an incoming name back to a "Toolbox_"
 * id, runs the function, waits for its response and wraps that response as an MCP result.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.llm.McpToolFunction
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.TextContent
import io.modelcontextprotocol.kotlin.sdk.Tool

import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * Entities whose function is an McpToolFunction are left out, so only the other functions are
 * offered as tools.
 */
fun builtinTools(): List<Tool> = LlmFunctionEntity.all().filter { it.function !is McpToolFunction }.map {
  it.asSdkTool("tb_")
}

private fun LlmFunctionEntity.asSdkTool(toolNamePrefix: String) = Tool(
  name = toolNamePrefix + info.name,
  description = info.description,
  inputSchema = function.params.asAskToolInput()
)

/**
 * An empty required list is passed as null rather than as an empty list.
 */
private fun FunctionInputParams.asAskToolInput() =
  Tool.Input(properties = params, required = required.takeIf { it.isNotEmpty() })

internal suspend fun McpServer.callBuiltinTool(request: CallToolRequest): CallToolResultBase? {
  // Exposed tools carry the "tb_" prefix, internal function ids use "Toolbox_"
  val internalToolId = "Toolbox_" + request.name.removePrefix("tb_")
  // Returns null when no built-in function matches; for example, "tb_x" looks up "Toolbox_x", and
  // a name without the prefix is kept whole.
  val functionEntity = LlmFunctionEntity.findForId(internalToolId) ?: return null
  val process = functionEntity.call(request.arguments)

  // onEach runs before the filter, so an Error arriving before the first Response aborts the call.
  // first() suspends until a Response arrives, and throws NoSuchElementException if the flow ends
  // without one.
  val nonErrorEvent = process.updates.onEach { event ->
    when (event) {
      is LlmFunctionUpdateEvent.Error -> throw RuntimeException(event.reason)
      is LlmFunctionUpdateEvent.Progress,
      is LlmFunctionUpdateEvent.Response,
      is LlmFunctionUpdateEvent.InteractiveRequest -> {
        // ignore, wait for response
      }
    }
  }.filterIsInstance<LlmFunctionUpdateEvent.Response>().first()

  // Each Text part becomes one TextContent, in the same order.
  val result = nonErrorEvent.result.map {
    when (it) {
      is FunctionResultContent.Text -> TextContent(it.text)
    }
  }

  return CallToolResult(result)
}
