/*
 * Switches the Gateway setting on or off from a URI: canHandle accepts host "gateway" with path
 * /enable or /disable, and handle turns that path into a boolean stored through the settings
 * manager.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI

class GatewayEnableProtocolHandler(private val settingsManager: SettingsManager) : ProtocolHandler {
    override suspend fun canHandle(uri: URI): Boolean {
        // Host and path must match exactly, so "/enable/" is rejected, while any query string is
        // ignored.
        return uri.host == "gateway" && (uri.path == "/enable" || uri.path == "/disable")
    }

    override suspend fun handle(uri: URI) {
        if (uri.path == "/enable") {
            enable(true)
        } else if (uri.path == "/disable") {
            enable(false)
        }
    }

    private fun enable(value: Boolean) {
        settingsManager.updateSettings {
            // The nested copies replace only internal.gateway and keep every other setting as it
            // was.
            it.copy(
                internal = it.internal.copy(gateway = value)
            )
        }
    }
}
