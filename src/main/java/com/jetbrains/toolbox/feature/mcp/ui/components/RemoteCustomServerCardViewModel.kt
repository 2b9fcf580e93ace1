/*
 * Holds the editable state of a card for a remote custom server: a URL that starts as null, a
 * transport choice and a validity flag.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for a remote custom MCP server.
 */
class RemoteCustomServerCardViewModel : CustomServerCardViewModel {

    // region basics
    val url = MutableStateFlow<String?>(null)

    /**
     * New cards start with the SHTTP transport selected.
     */
    val transport = MutableStateFlow(McpRemoteServerTransport.SHTTP)
    // endregion

    override val isValid: StateFlow<Boolean> = MutableStateFlow(true)
}
