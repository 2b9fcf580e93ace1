/*
 * Adapts a tool exposed by a Model Context Protocol client to the platform's LlmFunction
 * interface. Name, description and parameter schema come from the Tool; call wraps one callTool
 * request in a cold flow, so the request runs only when that flow is collected, and again on each
 * collection. Each collection emits one event: an error or a response built from the result's text
 * blocks.
 */
package com.jetbrains.toolbox.feature.mcp.llm

import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionInputParams
import com.jetbrains.toolbox.platform.llm.endpoints.functions.FunctionResultContent
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionCallProcess
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunctionUpdateEvent

import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.ContentBlock
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject

import org.tinylog.kotlin.Logger

class McpToolFunction(
  private val client: Client,
  private val tool: Tool
) : LlmFunction {
  override val name = tool.name

  override val description = tool.description

  override val params = tool.getParams()

  override suspend fun call(paramsJSON: JsonObject): LlmFunctionCallProcess {
    val updatesFlow = flow {
      try {
        val result = client.callTool(CallToolRequest(CallToolRequestParams(tool.name, paramsJSON)))
        emit(result.toFunctionResultEvent())
      } catch (e: CancellationException) {
        throw e // propagate the cancellation up to kotlin coroutines framework
      } catch (t: Throwable) {
        Logger.error(t, "Failed to call tool '${tool.name}'")
        // Any non-cancellation failure is logged with its stack trace but reported to the model
        // only as this generic message.
        emit(LlmFunctionUpdateEvent.Error("Failed to call tool. Please check logs for details."))
      }
    }

    return LlmFunctionCallProcess(updatesFlow)
  }

  /**
   * Missing properties or required lists become an empty object and an empty list, so a tool
   * without a schema still takes no parameters.
   */
  private fun Tool.getParams(): FunctionInputParams =
    FunctionInputParams(this.inputSchema.properties ?: JsonObject(emptyMap()), this.inputSchema.required ?: emptyList())

  private fun CallToolResult?.toFunctionResultEvent(): LlmFunctionUpdateEvent = when {
    this == null -> LlmFunctionUpdateEvent.Error("Tool has returned an empty response.")
    // Error text joins the text blocks with newlines; with no text blocks the message is an empty
    // string.
    this.isError == true -> LlmFunctionUpdateEvent.Error(this.content.filterIsInstance<TextContent>().mapNotNull { it.text }.joinToString("\n"))
    // Only text counts as supported, so a result with at least one text block passes here and its
    // other blocks are dropped with a warning below.
    this.getSupportedContent().isEmpty() -> LlmFunctionUpdateEvent.Error("Tool has returned an empty or unsupported response.")
    else -> LlmFunctionUpdateEvent.Response(this.content.mapNotNull { it.toFunctionResultContent() })
  }

  private fun CallToolResult.getSupportedContent() =
    this.content.filterIsInstance<TextContent>()

  private fun ContentBlock.toFunctionResultContent(): FunctionResultContent? = when(this) {
    is TextContent -> this.text?.let { FunctionResultContent.Text(it) }
    else -> {
      Logger.warn("Unsupported content type returned: ${this::class.simpleName}. Skipped")
      null
    }
  }
}
