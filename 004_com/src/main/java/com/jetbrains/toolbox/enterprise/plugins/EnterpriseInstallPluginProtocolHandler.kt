/*
 * Handles protocol URIs whose host is "install-plugin" by installing an enterprise plugin into
 * matching installed tools. handle reads the query parameters and checks that the machine has an
 * enterprise machine config and an active account. It then selects tools for the requested
 * ecosystem and calls installPlugin for each one. installPlugin resolves a download URL and
 * reconfigures the tool's channel with a plugin-installation configurator. Every check in handle
 * must pass before any tool is touched.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.Ecosystem
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.tinylog.kotlin.Logger
import java.net.URI

class EnterpriseInstallPluginProtocolHandler(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
    private val processLauncher: ProcessLauncher
) : ProtocolHandler {

    /**
     * Only the host is compared; the scheme, path and query play no part in matching.
     */
    override suspend fun canHandle(uri: URI): Boolean = uri.host == "install-plugin"

    override suspend fun handle(uri: URI) {
        val params = uri.parseQuery()

        val pluginIdString = params["pluginId"]
        val pluginVersionString = params["version"]
        val channelString = params["channel"]
        val pluginSource = params["source"]
        // The name must equal an enum constant's name exactly. An unknown value logs a warning and
        // the `return` inside run exits handle itself, while a missing parameter falls back to
        // JB_IDE.
        val ecosystem =
            params["ecosystem"]?.let { name ->
                Ecosystem.values().firstOrNull { it.name == name } ?: run {
                    Logger.warn("Unknown parameter 'ecosystem': $name")
                    return
                }
            } ?: Ecosystem.JB_IDE

        // This runs after ecosystem parsing, so a bad ecosystem aborts before a missing pluginId
        // is reported.
        if (pluginIdString == null) {
            Logger.warn("Required parameter 'pluginId' is missed")
            return
        }

        // The organization config is checked before the login, so a machine lacking both gets only
        // the "join" warning.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig
        if (machineConfig == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please join the organization first")
            return
        }
        if (enterpriseAccountProvider.getActiveAccount().value == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please log in the organization first")
            return
        }

        // Each channel is paired with its tool instance, and states that don't convert are
        // dropped. OTHER keeps VS Code-type tools, and every other ecosystem keeps tools that have
        // an IntelliJ extension.
        val tools = toolManager.model.value
            .mapNotNull { (channelId, toolState) -> toolState.toToolInstanceOrNull()?.let { toolInstance -> channelId to toolInstance } }
            .filter { (_, tool) ->
                if (ecosystem == Ecosystem.OTHER) {
                    WellKnownApplications.isVSCodeType(tool.tool.toolId)
                } else {
                    (tool.tool as EphemeralTool).intellijExtension != null
                }
            }

        // With no matching tool, handling ends without a log message.
        if (tools.isEmpty()) return

        val pluginId = PluginId(pluginIdString)
        val pluginVersion = pluginVersionString?.let { BuildNumber(it) }
        // A missing channel parameter falls back to the stable channel, while a missing version
        // stays null.
        val pluginChannel = channelString?.let { EnterprisePluginChannel(it) }
            ?: EnterprisePluginChannel.stable

        // Tools are handled one after another. For OTHER, the tool is launched even when
        // installPlugin skipped it.
        for ((channelId, toolInstance) in tools) {
            installPlugin(channelId, toolInstance, machineConfig, pluginId, pluginVersion, pluginChannel, pluginSource?.let { EnterprisePluginSource(it) })
            if (ecosystem == Ecosystem.OTHER) {
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }
    }

    /**
     * Reconfigures the tool in the given channel so that the requested plugin gets installed into it.
     */
    private suspend fun installPlugin(
        channelId: ChannelId,
        toolInstance: ToolInstance,
        machineConfig: TbeMachineConfig,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?
    ) {
        // Without available-tool data for this tool id, the tool is skipped silently.
        val availableTool = availableToolProvider.facade.tools.loadAvailableTool(toolInstance.tool.toolId) ?: return
        // This may be null, in which case the URL is resolved with a null product code.
        val extension = availableTool.intelliJProperties
        // If the resolver yields no URL, the tool is left unchanged.
        val url = enterprisePluginDownloadUrlResolver.resolveUrl(machineConfig, toolInstance.tool.toolId, toolInstance.tool.buildNumber, extension?.productCode, pluginId, pluginVersion, pluginChannel, pluginSource) ?: return
        val tool = EnterprisePluginInstallationToolConfigurator(pluginId, url, pluginVersion, pluginChannel, pluginSource, enterprisePluginInstallationManager, enterpriseIntelliJToolRestarter)
        toolManager.reconfigure(channelId, tool)
    }
}
