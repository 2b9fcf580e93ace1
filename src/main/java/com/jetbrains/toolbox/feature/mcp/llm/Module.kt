/*
 * Publishes the tools of connected MCP servers as LLM function entities. A Koin singleton launches
 * a coroutine that creates an MCP host entity and reactively queries its server links. Links whose
 * connection has a client are mapped to client data, and `createLlmTools` is launched for each
 * one. That call creates one tool group per server and holds it until its coroutine is cancelled.
 */
package com.jetbrains.toolbox.feature.mcp.llm

import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.feature.mcp.host.userMcpServer
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmFunctionInfoEntity
import com.jetbrains.toolbox.platform.llm.endpoints.entities.LlmToolEntity
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.queryMany
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val mcpLlmModule =
    module {
        single(named("mcpLlmCoroutines")) {
            // The singleton's value is the launched Job, running in the CoroutineScope that Koin
            // provides.
            createLlmToolsForConfiguredMcpServers(get<CoroutineScope>())
        }
    }

private fun createLlmToolsForConfiguredMcpServers(scope: CoroutineScope) =
    scope.launch {
        // The host entity is created in a transaction and kept alive by useEntity for as long as
        // the query runs.
        useEntity(change { McpHost.new(null) }) { host ->
            queryMany { McpHostServerLink.hostServerLinks(host) }
                .mapNotNull { link ->
                    link.clientConnection?.clientData()
                }
                .launchOnEach {
                    createLlmTools(it)
                }
        }
    }

private fun McpClientConnection.clientData(): McpClientData? =
    with(this) {
        // Connections without a client return null here, so mapNotNull drops them from the query.
        val client = client ?: return null
        val mcpServer = userMcpServer()
        // The configured server title takes precedence; otherwise the server's reported name is
        // used, and checkNotNull throws if the server sent no version info.
        val serverName = mcpServer?.title ?: checkNotNull(client.client.serverVersion).name
        return McpClientData(
            title = serverName,
            client = client,
            tools = client.tools,
        )
    }

private suspend fun createLlmTools(data: McpClientData) {
    val (serverName, client, list) = data
    try {
        val group = change {
            LlmToolEntity.new(serverName).also { group ->
                for (tool in list) {
                    // The id carries the connection's prefix, so prefix "a_" and tool "search"
                    // give "a_search".
                    LlmFunctionEntity.new(
                        id = client.connection.toolNamePrefix + tool.name,
                        function = McpToolFunction(client.client, tool),
                        info = LlmFunctionInfoEntity.new(
                            group = group,
                            name = tool.name,
                            description = tool.description,
                        ),
                    )
                }
            }
        }
        // Keep the tool group alive until this coroutine is cancelled
        useEntity(group) {
            awaitCancellation()
        }
    } catch (t: Throwable) {
        // If the coroutine was cancelled, this rethrows the cancellation, so only real failures
        // reach the log.
        currentCoroutineContext().ensureActive()
        Logger.error(t, "Failed to update MCP tools")
    }
}
