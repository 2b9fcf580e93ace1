/*
 * Routes gateway links to the environment provider whose id matches the first path segment, after
 * first mapping that segment through the alias table. If no provider is registered, handling waits
 * for the plugin manager's initial load and checks again. Only then does it offer to install the
 * plugin through suggestInstallPlugin. Once a provider is found, the UI is switched to that
 * provider and the provider receives the link with a normalized path. Failures are logged rather
 * than thrown, except when the coroutine has been cancelled.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.withPath
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/**
 * Handles `jetbrains://gateway/<plugin>/...`: shows the provider of that plugin (offering to install a
 * missing one) and hands it the link. `gateway/enable|disable` (one segment) is GatewayEnableProtocolHandler's.
 */
class GatewayProtocolHandler(
    private val environmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
    private val i18n: I18n,
    private val uiGlobalState: UIGlobalState
) : ProtocolHandler {

    override val impliesUiMode: Boolean
        get() = true

    /**
     * Blank segments are dropped before counting, so "/foo//bar/" counts as the two segments foo
     * and bar and is accepted.
     */
    override suspend fun canHandle(uri: URI): Boolean =
        uri.host == "gateway" && uri.path.split("/").filter { it.isNotBlank() }.size >= 2

    override suspend fun handle(uri: URI) {
        runCatching {
            val pathList = uri.path.split("/").filter { it.isNotBlank() }
            // With no alias defined, the segment passes through unchanged as the plugin id.
            val pluginId = externalPluginAliases.getOrDefault(pathList[0], pathList[0])
            if (findProviderFor(pluginId) == null) {
                // The provider list may be incomplete until plugins finish loading, so the install
                // prompt is only shown after a second lookup still fails.
                pluginManager.awaitInitialLoading()
                if (findProviderFor(pluginId) == null &&
                    !suggestInstallPlugin(PluginId(pluginId), pluginManager, snackbarManager, windowManager, i18n)
                ) {
                    Logger.warn("Can't handle $uri. Plugin $pluginId is not installed.")
                    return
                }
            }
            // Also reached after an accepted install; if the provider is not registered by now,
            // the link is logged and dropped.
            val provider = findProviderFor(pluginId)
            if (provider == null) {
                Logger.warn("Can't handle $uri. Provider $pluginId is not found.")
                return
            }
            uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, UIEvent.GatewayNewEnvFormExpansion.NotExpanded))
            // Rebuilds the path from the cleaned segments, with the first one replaced by the
            // resolved id. For example, "/foo//x/y/" becomes "/foo/x/y".
            provider.handleUri(uri.withPath("/" + (listOf(pluginId) + pathList.drop(1)).joinToString("/")))
        }.onFailure {
            // Rethrows if the coroutine was cancelled, so runCatching does not swallow
            // cancellation.
            currentCoroutineContext().ensureActive()
            Logger.warn(it, "Can't handle gateway uri=$uri")
        }
    }

    private fun findProviderFor(pluginId: String): DevEnvironmentProvider? =
        environmentManager.providers.value.find { it.id.value == pluginId }

    companion object {
        /** Other names a link may give a plugin by, to its plugin id; no part names one yet. */
        val externalPluginAliases: Map<String, String> = emptyMap()
    }
}

/**
 * Returns true only when the plugin is offered for installation, the user picks the snackbar's
 * primary action and install has been called. A missing plugin or any other snackbar result
 * returns false.
 */
suspend fun suggestInstallPlugin(
    pluginId: PluginId,
    pluginManager: PluginManager,
    snackbarManager: SnackbarManager,
    windowManager: WindowManager,
    i18n: I18n
): Boolean {
    val availablePlugin =
        pluginManager.availablePluginsForInstallation.first().firstOrNull { it.xmlId == pluginId }
    if (availablePlugin == null) {
        Logger.warn("Cannot find a plugin for $pluginId")
        return false
    }

    windowManager.showWindow()
    delay(500)
    // The snackbar id includes the plugin's xml id, so each plugin gets its own prompt id.
    val result = snackbarManager.showSnackbar(
        SnackbarInfo(
        i18n.tr(
            "{{pluginName}} plugin is required", "pluginName" to availablePlugin.name),
        i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to availablePlugin.name),
        i18n.tr("Install"),
        i18n.tr("Cancel"),
        duration = InAppNotificationDuration.Long,
        notificationType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
        id = "install plugin ${availablePlugin.xmlId}"
    )
    )
    if (result != SnackbarResult.PrimaryAction) {
        Logger.info { "User rejected plugin ${availablePlugin.xmlId} installation with $result" }
        return false
    } else {
        Logger.info { "User accepted plugin ${availablePlugin.xmlId} installation" }
        pluginManager.install(availablePlugin.xmlId)
        return true
    }
}
