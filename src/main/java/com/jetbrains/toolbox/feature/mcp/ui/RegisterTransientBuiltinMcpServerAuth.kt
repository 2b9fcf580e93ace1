/*
 * Wraps BuiltinMcpServerAuth.registerTransient in a private suspending function.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth

private suspend fun registerTransientBuiltinMcpServerAuth() {
    BuiltinMcpServerAuth.registerTransient()
}
