/*
 * When active, it creates a BuiltinMcpServer entity and runs startMcpServerEntityBlock while that
 * entity is in use.
 */
package com.jetbrains.toolbox.feature.mcp.server

import fleet.kernel.change
import fleet.kernel.useEntity

internal suspend fun startMcpServerIfActive(active: Boolean) {
    if (!active) return

    val server = change {
        BuiltinMcpServer.new()
    }
    useEntity(server) {
        startMcpServerEntityBlock()
    }
}
