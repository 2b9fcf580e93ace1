/*
 * Handles toolbox URIs whose host is "install-plugin" by installing one enterprise plugin into
 * every installed IntelliJ-based tool. handle reads the query, checks the ecosystem, plugin id,
 * machine config and active account in that order, and stops at the first failed check with a
 * warning log. It then passes each matching tool to installPlugin. installPlugin finds the tool's
 * product code, resolves a download URL and hands a configurator to ToolManager.reconfigure.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.Ecosystem
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import org.tinylog.kotlin.Logger

import java.net.URI

internal class EnterpriseInstallPluginProtocolHandler(
  private val toolManager: ToolManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
  private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
  private val processLauncher: ProcessLauncher,
  private val applicationInfoService: ApplicationInfoService,
) : ProtocolHandler {

  override suspend fun canHandle(uri: URI): Boolean {
    // Only the host is compared, so the scheme, path and query play no part in matching.
    return uri.host == "install-plugin"
  }

  override suspend fun handle(uri: URI) {
    // A missing key reads as null here; version and source stay absent in that case, while channel
    // later falls back to stable.
    val queryParams = uri.parseQuery()
    val pluginId = queryParams["pluginId"]
    val pluginVersion = queryParams["version"]
    val pluginChannel = queryParams["channel"]
    val pluginSource = queryParams["source"]
    // An unrecognised ecosystem value is reported and the request stops; an absent one defaults
    // to JB_IDE.
    val ecosystem = queryParams["ecosystem"]?.let { name ->
      Ecosystem.entries.firstOrNull { it.name == name } ?: run {
        Logger.warn("Unknown parameter 'ecosystem': $name")
        return
      }
    } ?: Ecosystem.JB_IDE
    if (pluginId == null) {
      Logger.warn("Required parameter 'pluginId' is missed")
      return
    }
    // The machine config is read before the account is checked, so a machine that has neither gets
    // only the join message.
    val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: run {
      Logger.warn("JetBrains IDE Services is not configured for your machine. Please join the organization first")
      return
    }
    if (enterpriseAccountProvider.activeAccount.value == null) {
      Logger.warn("JetBrains IDE Services is not configured for your machine. Please log in the organization first")
      return
    }
    // The check reads the current model snapshot and drops states that do not map to a tool
    // instance. Each remaining pair pairs a channelId with an instance. If no tool qualifies,
    // nothing is installed and nothing is logged. Matching tools are handled one after another,
    // because installPlugin suspends.
    toolManager.model.value
      .mapNotNull { (id, state) -> state.toToolInstanceOrNull()?.let { id to it } }
      .filter { (_, toolInstance) ->
        // plugin installation is available only for IDEs which includes an intellij extension
        applicationInfoService.hasTag(toolInstance.tool.toolId, IntelliJBasedOrJBProduct) &&
          (toolInstance.tool as EphemeralTool).intellijExtension != null
      }
      .takeIf { it.isNotEmpty() }
      ?.forEach { (channelId, toolInstance) ->
        installPlugin(
          channelId,
          toolInstance,
          machineConfig,
          PluginId(pluginId),
          pluginVersion?.let { BuildNumber(it) },
          pluginChannel?.let { EnterprisePluginChannel(it) } ?: EnterprisePluginChannel.stable,
          pluginSource?.let { EnterprisePluginSource(it) }
        )

        // launch the tool when the request came from outside the JetBrains IDE ecosystem
        if (ecosystem == Ecosystem.OTHER) {
          // This runs once per matching tool, after its installPlugin call returns, including when
          // installPlugin returned early without reconfiguring.
          processLauncher.launch(ToolParameters.of(toolInstance))
        }
      }
  }

  /**
   * Returns silently at the first missing piece: tool info, product code or download URL. No
   * configurator is built in those cases, and the tool is left unchanged.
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
    // The tool's catalogue info is looked up by its toolId. The product code needed by the URL
    // resolver is read from that info.
    val toolInfo = availableToolsFacade.tools
      .queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))
      ?: return
    // A null product code or URL skips this tool without a log line.
    val productCode = toolInfo.intelliJProperties?.productCode ?: return
    // The resolver takes a different PluginId type, so it is rebuilt from the id string. The
    // version and source are passed as raw values, and a null return skips the tool.
    val downloadUrl = enterprisePluginDownloadUrlResolver.resolveUrl(
      machineConfig,
      toolInstance.tool.toolId.value,
      toolInstance.tool.buildNumber,
      productCode.value,
      com.jetbrains.toolbox.feed.PluginId(pluginId.id),
      pluginVersion?.value,
      pluginChannel,
      pluginSource?.value
    ) ?: return

    // The configurator holds the request data together with the installation manager and the
    // restarter, so the actual install and restart happen inside the tool reconfiguration.
    val configurator = EnterprisePluginInstallationToolConfigurator(
      pluginId,
      downloadUrl,
      pluginVersion,
      pluginChannel,
      pluginSource,
      enterprisePluginInstallationManager,
      enterpriseIntelliJToolRestarter
    )
    // The channelId taken from the model tells ToolManager which installed instance to
    // reconfigure.
    toolManager.reconfigure(channelId, configurator)
  }
}
