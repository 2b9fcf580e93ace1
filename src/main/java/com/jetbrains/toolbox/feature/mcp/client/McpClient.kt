/*
 * Represents one live MCP client as a database entity that ties together its connection, the SDK
 * Client and the latest resource and tool lists. The companion's new(...) creates the entity
 * inside a ChangeScope with all four attributes set. After that, setResourcesFrom and setToolsFrom
 * launch coroutines in the caller's scope. These coroutines copy each list received from a channel
 * into the entity, so readers always see the most recently received list.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import fleet.kernel.change
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.client.Client
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class McpClient(override val eid: EID) : Entity {
    val connection: McpClientConnection by connectionAttr

    val client: Client by clientAttr

    val resources: List<Resource> by resourcesAttr
    val tools: List<Tool> by toolsAttr

    context(scope: CoroutineScope)
    /**
     * The scope comes from the caller's context, so the collecting coroutine lives only as long as
     * that scope does.
     */
    fun setResourcesFrom(from: ReceiveChannel<List<Resource>>) {
        setAttributeFrom(scope, resourcesAttr, from)
    }

    context(scope: CoroutineScope)
    fun setToolsFrom(from: ReceiveChannel<List<Tool>>) {
        setAttributeFrom(scope, toolsAttr, from)
    }

    // Writes every value received from the channel into the given attribute
    private fun <T> setAttributeFrom(
        cs: CoroutineScope,
        attr: Attributes<McpClient>.Required<T>,
        from: ReceiveChannel<T>,
    ) = cs.launch {
        // The loop ends when the channel is closed; cancelling the scope also stops it.
        for (value in from) {
            // Each received value is written in its own change transaction, so every list becomes
            // visible separately rather than in one batch.
            change {
                this@McpClient[attr] = value
            }
        }
    }

    companion object : EntityType<McpClient>(McpClient::class, ::McpClient) {
        /**
         * This is internal so that McpClientConnection can find the McpClient that refers to it.
         * The UNIQUE flag ties each connection to at most one client entity.
         */
        internal val connectionAttr = requiredRef<McpClientConnection>("connection", RefFlags.UNIQUE)

        private val clientAttr = requiredTransient<Client>("client")
        private val resourcesAttr = requiredTransient<List<Resource>>("resources")
        private val toolsAttr = requiredTransient<List<Tool>>("tools")

        context(_: ChangeScope)
        /**
         * All four attributes are required, so every field must be supplied together at creation
         * time.
         */
        fun new(
            connection: McpClientConnection,
            client: Client,
            resources: List<Resource>,
            tools: List<Tool>,
        ): McpClient {
            return run {
                new {
                    it[connectionAttr] = connection
                    it[clientAttr] = client
                    it[resourcesAttr] = resources
                    it[toolsAttr] = tools
                }
            }
        }
    }
}
