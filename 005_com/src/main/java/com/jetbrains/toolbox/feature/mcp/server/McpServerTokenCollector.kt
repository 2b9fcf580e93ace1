/*
 * When the flag turns up true, creates a BuiltinMcpServer entity with a fresh random token and
 * starts that server.
 */
package com.jetbrains.toolbox.feature.mcp.server

import fleet.kernel.change
import fleet.kernel.useEntity

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import org.tinylog.kotlin.Logger

@OptIn(ExperimentalUuidApi::class)
internal fun mcpServerTokenCollector(): suspend (Boolean) -> Unit = { active ->
    if (active) {
        // Each activation gets a new token, and the log line leaves it out.
        val token = Uuid.random().toString()
        Logger.info("Generated new MCP server token")
        val entity = change {
            BuiltinMcpServer.new(token = token)
        }

        // startMcpServer runs on the entity created in the change block above.
        useEntity(entity) { startMcpServer(it) }
    }
}
