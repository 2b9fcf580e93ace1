package com.jetbrains.toolbox.feature.mcp.station.comms

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an IDE asks of the MCP station service: the MCP server to offer its AI clients, for its
 * project when it names one.
 */
@Serializable
class McpServerRequest(val projectId: String? = null)

/**
 * The MCP servers the IDE should offer; an empty list withdraws the ones sent before.
 */
@Serializable
class McpServerResponse(val values: List<McpServerConfig>)

@Serializable
sealed interface McpServerConfig

/**
 * A server the IDE starts itself: [command] with [arguments], with [environment] added.
 */
@Serializable
@SerialName("stdio")
class StdioMcpServerConfig(
  val name: String,
  val command: String,
  val arguments: String,
  val environment: Map<String, String>,
) : McpServerConfig

/**
 * A server the IDE connects to at [url], sending [headers] with every request.
 */
@Serializable
@SerialName("remote")
class RemoteMcpServerConfig(
  val name: String,
  val transport: McpRemoteServerTransport,
  val url: String,
  val headers: Map<String, String>,
) : McpServerConfig

@Serializable
enum class McpRemoteServerTransport { SSE }

object McpServerMetaInfo : KotlinServiceMetaInfo<McpServerRequest, McpServerResponse>(McpServerRequest.serializer(), McpServerResponse.serializer()) {
  override val endpoint: String
    get() = "/mcp/server/v1"
}
