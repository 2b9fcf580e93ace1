/*
 * Wraps notifyToolChanges on one server entity as a coroutine-scope block.
 */
package com.jetbrains.toolbox.feature.mcp.server

import kotlinx.coroutines.CoroutineScope

internal fun toolChangeNotifier(serverEntity: McpServer): suspend CoroutineScope.() -> Unit = { serverEntity.notifyToolChanges() }
