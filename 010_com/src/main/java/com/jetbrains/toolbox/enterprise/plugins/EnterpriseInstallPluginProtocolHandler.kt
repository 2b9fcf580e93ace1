/*
 * Handles protocol links whose host is install-plugin by installing one enterprise plugin into
 * every installed IntelliJ-based tool. handle reads the query parameters, requires a pluginId and
 * a machine configuration, then collects installed tool instances that have an IntelliJ extension.
 * For each one, installPlugin finds the product code, resolves a download URL and passes a
 * configurator, built from the plugin details, installation manager and restarter, to the tool
 * manager's reconfigure for that channel. A missing pluginId or configuration logs a warning,
 * while a missing product code or URL silently skips that tool.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.extensions.queryParameters
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.tinylog.kotlin.Logger
import java.net.URI

class EnterpriseInstallPluginProtocolHandler(private val toolManager: ToolManager,
                                             private val availableToolProvider: AvailableToolProvider,
                                             private val enterpriseConfigManager: EnterpriseConfigManager,
                                             private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
                                             private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
                                             private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean {
    return uri.host == "install-plugin"
  }

  override suspend fun handle(uri: URI) {
    // Absent query parameters come back as null; only pluginId is required, and the other three
    // are optional filters for the URL resolver.
    val pluginId: String? = uri.queryParameters["pluginId"]
    val pluginVersion: String? = uri.queryParameters["version"]
    val pluginChannel: String? = uri.queryParameters["channel"]
    val pluginSource: String? = uri.queryParameters["source"]

    if (pluginId == null) {
      Logger.warn("Required parameter 'pluginId' is missed")
      return
    }

    // A null configuration means this machine has not joined an organization, so nothing can be
    // resolved.
    val config: TbeMachineConfig? = enterpriseConfigManager.solidConfig.value

    if (config == null) {
      Logger.warn("Toolbox Enterprise is not configured for your machine. Please join the organization first")
      return
    }

    // Pairs of channel id and installed IntelliJ-based tool instance
    val toolInstancesByChannelId = toolManager.model.value
      .mapNotNull { (channelId, state) -> toToolInstanceOrNull(state)?.let { channelId to it } }
      .filter { (_, toolIntellij) -> toolIntellij.tool.intellijExtension != null }

    // No IntelliJ-based tool is installed, so the link is ignored without any log message.
    if (toolInstancesByChannelId.isEmpty()) return

    for ((channelId, toolInstance) in toolInstancesByChannelId) {
      // Optional parameters are wrapped in their types only when present, so absent ones reach the
      // resolver as null rather than as empty values.
      installPlugin(channelId, toolInstance, config, PluginId(pluginId), pluginVersion?.let(::BuildNumber), pluginChannel?.let(::EnterprisePluginChannel), pluginSource?.let(::EnterprisePluginSource))
    }
  }

  private fun installPlugin(
    channelId: ChannelId,
    toolInstance: ToolInstance,
    config: TbeMachineConfig,
    pluginId: PluginId,
    pluginVersion: BuildNumber?,
    pluginChannel: EnterprisePluginChannel?,
    pluginSource: EnterprisePluginSource?
  ) {
    // Tools not listed by the available tool provider are skipped, because their product code
    // comes only from that listing.
    val availableTool = availableToolProvider.state.value.tools[toolInstance.tool.toolId] ?: return

    val productCode = availableTool.tool.intelliJProperties?.productCode ?: return

    // A null URL from the resolver skips this tool, leaving the other channels to be processed.
    val pluginUrl = enterprisePluginDownloadUrlResolver.resolveUrl(config, toolInstance.tool.toolId, toolInstance.tool.buildNumber,
                                                                   productCode = productCode,
                                                                   pluginId = pluginId,
                                                                   version = pluginVersion,
                                                                   channel = pluginChannel,
                                                                   source = pluginSource) ?: return

    val configurator = EnterprisePluginInstallationToolConfigurator(pluginId,
                                                                    pluginUrl,
                                                                    pluginVersion,
                                                                    enterprisePluginInstallationManager,
                                                                    enterpriseIntelliJToolRestarter)

    // Installation is not done here; the configurator runs when the tool manager reconfigures this
    // channel.
    toolManager.reconfigure(channelId, configurator)
  }
}
