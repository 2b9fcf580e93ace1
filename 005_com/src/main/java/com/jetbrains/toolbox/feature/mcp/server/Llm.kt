/*
 * Exposes Toolbox LLM functions as MCP tools and runs MCP tool calls against them. builtinTools
 * lists each LlmFunctionEntity whose function is not an McpToolFunction and prefixes its name with
 * tb_. callBuiltinTool reverses that naming to a Toolbox_ id, invokes the function and waits for
 * its first response.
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

fun builtinTools(): List<Tool> {
    return LlmFunctionEntity.all()
        .filter { it.function !is McpToolFunction }
        .map { it.asSdkTool("tb_") }
}

private fun LlmFunctionEntity.asSdkTool(toolNamePrefix: String) = Tool(
        name = toolNamePrefix + info.name,
        description = info.description,
        inputSchema = function.params.asAskToolInput(),
        null,
        null
    )

/**
 * An empty required list is passed as null rather than as an empty list.
 */
private fun FunctionInputParams.asAskToolInput() = Tool.Input(properties = params, required = required.takeIf { it.isNotEmpty() })

suspend fun McpServer.callBuiltinTool(request: CallToolRequest): CallToolResultBase? {
    // For example, a request named tb_search maps to Toolbox_search, and a name without the prefix
    // just gets Toolbox_ prepended; an unknown id returns null.
    val internalToolId = "Toolbox_" + request.name.removePrefix("tb_")
    val function = LlmFunctionEntity.findForId(internalToolId) ?: return null
    // An Error event throws and ends the call with an exception, other events pass through, and
    // the first Response becomes the result.
    val response = function.call(request.arguments).updates
        .onEach {
            when(it) {
                is LlmFunctionUpdateEvent.Progress -> {

                }
                is LlmFunctionUpdateEvent.InteractiveRequest -> {

                }
                is LlmFunctionUpdateEvent.Error -> throw RuntimeException(it.reason)
                is LlmFunctionUpdateEvent.Response -> {

                }
            }
        }
        .filterIsInstance<LlmFunctionUpdateEvent.Response>()
        .first()
    // Each text result part becomes one MCP TextContent, kept in order.
    return CallToolResult(
        content = response.result.map {
            when(it) {
                is FunctionResultContent.Text -> TextContent(it.text)
            }
        }
    )
}
