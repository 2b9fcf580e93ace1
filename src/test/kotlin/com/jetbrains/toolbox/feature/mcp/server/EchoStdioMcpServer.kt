/*
 * A standalone program that serves a single MCP tool over stdin and stdout, which
 * BuiltinMcpServerTest starts as a child JVM process. main registers the tool, opens one stdio
 * session and then blocks until that session closes, so the process lives exactly as long as its
 * client keeps the session open.
 */
package com.jetbrains.toolbox.feature.mcp.server

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A small MCP server on stdin/stdout with one tool, "echo_text", for the tests to start as a local
 * process.
 */
object EchoStdioMcpServer {
  const val TOOL_NAME = "echo_text"

  @JvmStatic
  fun main(args: Array<String>): Unit = runBlocking {
    val server = Server(
      Implementation(name = "echo", version = "1.0"),
      ServerOptions(capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false))),
    )
    server.addTool(
      name = TOOL_NAME,
      description = "Answers with the text it is given",
      inputSchema = ToolSchema(buildJsonObject { putJsonObject("text") { put("type", "string") } }, listOf("text")),
    ) { request ->
      CallToolResult(listOf(TextContent(request.arguments?.get("text")?.jsonPrimitive?.content ?: "")))
    }
    val closed = CompletableDeferred<Unit>()
    // stdout carries the protocol itself, so anything else printed to System.out would mix into
    // the message stream.
    val session = server.createSession(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
    session.onClose { closed.complete(Unit) }
    // Without this wait, runBlocking would return and the process would exit right after the
    // session opened.
    closed.await()
  }
}
