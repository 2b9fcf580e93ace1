/*
 * Stores an MCP client as a database entity, tying an SDK Client and its current tool list to the
 * connection it serves. Entities are created with new inside a change, and setToolsFrom can later
 * keep the tool list in step with a channel.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.change
import io.modelcontextprotocol.kotlin.sdk.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class McpClient(override val eid: EID) : Entity {
  val connection: McpClientConnection by connectionAttr
  val client: Client by clientAttr
  val tools: List<Tool> by toolsAttr

  /**
   * Launches a coroutine in cs that writes each received list over the stored tools, one change
   * per list, until the channel closes or cs is cancelled.
   */
  fun setToolsFrom(from: ReceiveChannel<List<Tool>>, cs: CoroutineScope) {
    cs.launch {
      for (tools in from) { change { set(this@McpClient, toolsAttr, tools) } }
    }
  }

  companion object : EntityType<McpClient>(McpClient::class, ::McpClient) {
    /**
     * UNIQUE lets McpClientConnection.client find at most one client per connection.
     */
    internal val connectionAttr: Attributes<McpClient>.Required<McpClientConnection> =
      requiredRef("connection", RefFlags.UNIQUE)
    private val clientAttr: Attributes<McpClient>.Required<Client> = requiredTransient("client")
    private val toolsAttr: Attributes<McpClient>.Required<List<Tool>> = requiredTransient("tools")

    context(_: ChangeScope)
    fun new(connection: McpClientConnection, client: Client, tools: List<Tool>): McpClient {
      return new {
        it[connectionAttr] = connection
        it[clientAttr] = client
        it[toolsAttr] = tools
      }
    }
  }
}
