/*
 * Turns a toolbox reload-plugin URI into a plugin reload and a notification to the user. canHandle
 * matches the host and path exactly. handle then reads pluginId from the query and waits for the
 * plugin manager's initial load. It looks the plugin up and reloads it only if it exists,
 * reporting each outcome through notifications and the log.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Handles protocol URIs with host `toolbox` and path `/plugins/reload-plugin?pluginId={id}`.
 * Reloads the specified plugin.
 */
class ReloadPluginProtocolHandler(
    private val pluginManager: PluginManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {

    /**
     * The query is not checked here, so a URI with no pluginId still reaches handle, which reports
     * the problem to the user.
     */
    override suspend fun canHandle(uri: URI): Boolean =
        uri.host == "toolbox" && uri.path == "/plugins/reload-plugin"

    override suspend fun handle(uri: URI) {
        val query = uri.parseQuery()
        val pluginIdStr = query["pluginId"]

        // An absent key and a value such as "pluginId=" both stop here, before any PluginId is
        // built.
        if (pluginIdStr.isNullOrBlank()) {
            notifications.showErrorMessage(i18n.tr("Missing plugin ID parameter"))
            return
        }

        val pluginId = PluginId(pluginIdStr)

        try {
            // The lookup and reload run only after the initial load has completed.
            pluginManager.awaitInitialLoading()
            val plugin = pluginManager.get(pluginId)
            if (plugin == null) {
                Logger.warn("Plugin $pluginIdStr not found for reload")
                notifications.showInfoMessage(
                    i18n.tr("Plugin {{pluginId}} is not installed", "pluginId" to pluginIdStr)
                )
                return
            }
            // plugin was fetched before the reload, so the success message uses the name read
            // before reloading.
            pluginManager.reload(pluginId)
            Logger.info("Plugin $pluginIdStr reloaded successfully")
            notifications.showInfoMessage(
                i18n.tr("{{pluginName}} has been reloaded successfully", "pluginName" to plugin.name)
            )
        } catch (e: IllegalArgumentException) {
            Logger.warn(e, "Failed to reload plugin: $pluginIdStr")
            // The exception's own message is shown to the user; the translated fallback appears
            // only when that message is null.
            notifications.showErrorMessage(e.message ?: i18n.tr("Unknown error"))
        } catch (e: Exception) {
            // If the coroutine was cancelled, this throws CancellationException, so cancellation
            // is not logged or reported as a reload error.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Unexpected error reloading plugin: $pluginIdStr")
            notifications.showErrorMessage(
                i18n.tr("Unexpected error happened during plugin reloading")
            )
        }
    }
}
