/*
 * Publishes the registered LLM functions that are not McpToolFunction instances as MCP SDK tools
 * named with a "tb_" prefix, and runs calls made to them. builtinTools builds the tool list with
 * input schemas, and callBuiltinTool maps a requested name back to an internal id, starts the
 * function, waits for its Response update and converts its text results into a CallToolResult.
 * callBuiltinTool returns null when no function matches, arguments are absent or the call starts
 * no process.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.llm.McpToolFunction
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonObject

fun builtinTools(): List<Tool> {
    return LlmFunctionEntity.all()
        .filter { it.function !is McpToolFunction }
        .map {
            val toolNamePrefix = "tb_"
            it.asSdkTool(toolNamePrefix)
        }
}

private fun LlmFunctionEntity.asSdkTool(toolNamePrefix: String) = Tool(
    name = "$toolNamePrefix${info.name}",
    description = info.description,
    inputSchema = function.params.asAskToolInput()
)

/**
 * An empty required list becomes null, so the schema then carries no required field.
 */
private fun FunctionInputParams.asAskToolInput() =
    ToolSchema(params, required.takeIf { it.isNotEmpty() })

suspend fun McpServerSession.callBuiltinTool(
    request: CallToolRequest
): CallToolResult? {
    // Exposed tool names use the "tb_" prefix; internal function ids use "Toolbox_"
    val internalToolId = "Toolbox_" + request.name.removePrefix("tb_")
    // For example, "tb_search" is looked up as "Toolbox_search"; a name without the prefix is kept
    // whole.
    val functionEntity = LlmFunctionEntity.findForId(internalToolId) ?: return null
    val arguments = request.arguments ?: return null
    val process = functionEntity.call(arguments) ?: return null
    // An Error update aborts the call with a RuntimeException carrying its reason, and Progress
    // and InteractiveRequest updates are skipped. first suspends until a Response arrives, then
    // stops collecting the flow.
    val response = process.updates.onEach { next ->
        when (next) {
            is LlmFunctionUpdateEvent.Error -> throw RuntimeException(next.reason)
            is LlmFunctionUpdateEvent.Progress -> {}
            is LlmFunctionUpdateEvent.InteractiveRequest -> {}
            is LlmFunctionUpdateEvent.Response -> {}
        }
    }.filterIsInstance<LlmFunctionUpdateEvent.Response>().first()
    val callToolResult = CallToolResult(
        content = response.result.map {
            when (it) {
                is FunctionResultContent.Text -> TextContent(it.text)
            }
        }
    )
    return callToolResult
}
