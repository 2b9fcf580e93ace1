/*
 * Holds one MCP server connection as a database entity, with its server config, tool name prefix
 * and current state. The state starts as Connecting and changes only through updateState inside a
 * change. The client, if there is one, is found through the reference that McpClient keeps to this
 * connection.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class McpClientConnection(override val eid: EID) : Entity {
  val serverConfig: McpServerConfig by serverConfigAttr
  val connectionState: McpClientConnectionState by connectionStateAttr
  val toolNamePrefix: String by toolNamePrefixAttr

  /**
   * Looks up the McpClient whose unique connection reference points here, and is null until such a
   * client has been created.
   */
  val client: McpClient?
    get() = entity(McpClient.connectionAttr, this)

  context(_: ChangeScope)
  fun updateState(new: McpClientConnectionState) {
    set(connectionStateAttr, new)
  }

  companion object : EntityType<McpClientConnection>(McpClientConnection::class, ::McpClientConnection) {
    private val serverConfigAttr: Attributes<McpClientConnection>.Required<McpServerConfig> =
      requiredTransient("serverConfig")
    private val connectionStateAttr: Attributes<McpClientConnection>.Required<McpClientConnectionState> =
      requiredTransient("connectionState")
    private val toolNamePrefixAttr: Attributes<McpClientConnection>.Required<String> =
      requiredTransient("toolNamePrefix")

    context(_: ChangeScope)
    fun new(serverConfig: McpServerConfig, toolNamePrefix: String): McpClientConnection {
      return new {
        it[serverConfigAttr] = serverConfig
        // Every new connection begins as Connecting, and callers move it on with updateState.
        it[connectionStateAttr] = McpClientConnectionState.Connecting
        it[toolNamePrefixAttr] = toolNamePrefix
      }
    }
  }
}
