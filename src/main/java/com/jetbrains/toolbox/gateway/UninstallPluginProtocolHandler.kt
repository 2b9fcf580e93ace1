/*
 * Turns a toolbox uninstall-plugin URI into a call to PluginManager.uninstall. canHandle matches
 * the host and path exactly. handle reads pluginId from the query, waits for the initial plugin
 * load, and confirms the plugin exists before uninstalling it and notifying the user.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Handles protocol URIs with host `toolbox` and path `/plugins/uninstall-plugin?pluginId={id}`.
 * Uninstalls (or disables) the specified plugin via [PluginManager.uninstall].
 */
class UninstallPluginProtocolHandler(
    private val pluginManager: PluginManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {

    /**
     * This handler overrides the member to false; the reload handler keeps the interface default.
     */
    override val impliesUiMode: Boolean = false

    override suspend fun canHandle(uri: URI): Boolean =
        uri.host == "toolbox" && uri.path == "/plugins/uninstall-plugin"

    override suspend fun handle(uri: URI) {
        val pluginIdString = uri.parseQuery()["pluginId"]

        // Unlike the reload handler, a missing or blank ID is only logged, and the user gets no
        // notification.
        if (pluginIdString.isNullOrBlank()) {
            Logger.error("Missing required parameter 'pluginId' in URI: $uri")
            return
        }

        val pluginId = PluginId(pluginIdString)
        // The lookup below runs only after the initial load has completed.
        pluginManager.awaitInitialLoading()
        val plugin = pluginManager.get(pluginId)
        if (plugin == null) {
            Logger.warn("Plugin $pluginId not found for uninstall")
            notifications.showInfoMessage(
                i18n.tr("Plugin {{pluginId}} was not found for uninstallation", "pluginId" to pluginIdString)
            )
            return
        }

        Logger.info("Uninstalling/disabling plugin via uninstall: $pluginId")
        // There is no try/catch here, so a failure in uninstall propagates to the caller and skips
        // the success notification.
        pluginManager.uninstall(pluginId)
        notifications.showInfoMessage(
            i18n.tr("Plugin {{pluginName}} has been uninstalled", "pluginName" to plugin.name)
        )
    }
}
