/*
 * Finds tool channels whose enterprise-forced settings are no longer in effect and has the tool
 * manager reconfigure them. ensureForcedSettingsAreApplied runs three read-only checks on each
 * channel in the tool manager's model: forced VM options missing from the vmoptions file,
 * forced-disabled plugins that are not disabled, and forced plugins whose unpacked folder is
 * missing or nearly empty. For each flagged channel, getToolOptions builds a ToolV2 description.
 * All of these go into one configurator, which is passed to reconfigure for every flagged channel.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotifications
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

class EnterpriseToolForcedSettingsChecker(
  private val fileSystem: FileSystem,
  private val toolManager: ToolManager,
  private val vmOptionsManager: VmOptionsManager,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager,
  private val enterpriseToolSettingsConfiguratorFactory: EnterpriseToolSettingsConfiguratorFactory
) : EnterpriseForcedSettingsChecker {

  override suspend fun ensureForcedSettingsAreApplied() {
    Logger.info("Starting TBE forced settings check")

    // Channel states that cannot become a ToolInstance are skipped. The checks short-circuit, so
    // the plugin checks, which read from disk, run only when the earlier checks find nothing.
    val channelIdsForReconfiguration = toolManager.model.value.entries
      .filter { (_, channelState) ->
          val toolInstance = channelState.toToolInstanceOrNull() ?: return@filter false
          hasUnappliedForcedVmOptions(toolInstance)
            || hasEnabledForcedDisabledPlugins(toolInstance)
            || hasNonInstalledForcedPlugins(toolInstance)
      }
      .map { it.key }

    if (channelIdsForReconfiguration.isEmpty()) {
      Logger.info("There are no TBE forced settings for reapplication")
      return
    }

    Logger.info("TBE forced settings will be reapplied for the following channelIds=$channelIdsForReconfiguration")

    // The model is read again here, so a channel that has since disappeared or lost its enterprise
    // settings drops out of this map but stays in the id list. With toMap, a later entry with the
    // same AppTypeAndBuild replaces an earlier one.
    val toolOptions = channelIdsForReconfiguration
      .mapNotNull { toolManager.model.value[it]?.toToolInstanceOrNull() }
      .mapNotNull { getToolOptions(it) }
      .toMap()

    // A single configurator holding the options of every flagged tool is shared by all the
    // reconfigure calls below.
    val toolReconfigurator = enterpriseToolSettingsConfiguratorFactory.createToolSettingsConfigurator(toolOptions)
    channelIdsForReconfiguration.forEach { toolManager.reconfigure(it, toolReconfigurator) }

    Logger.info("Finished TBE forced settings check")
  }

  /**
   * Returns false when there are no enterprise settings, no forced options, or no vmoptions path.
   * Otherwise returns true if any forced option is absent.
   */
  private suspend fun hasUnappliedForcedVmOptions(toolInstance: ToolInstance): Boolean {
    val enterprise = toolInstance.channel.enterprise ?: return false

    val forcedEnterpriseVmOptions = enterprise.enterpriseVmOptions?.filter { it.forced } ?: return false
    if (forcedEnterpriseVmOptions.isEmpty()) {
      return false
    }

    val vmOptionPath = toolInstance.vmoptionsPath ?: return false

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionPath)
    val appliedVmOptions = vmOptionsProvider.options.toSet()

    // check that all forced enterprise options exist in the actual VM options file.
    return forcedEnterpriseVmOptions.any { !appliedVmOptions.contains(VmOption.createVmOption(it.value)) }
  }

  private suspend fun hasEnabledForcedDisabledPlugins(toolInstance: ToolInstance): Boolean {
    val enterprise = toolInstance.channel.enterprise ?: return false

    val forcedEnterpriseDisabledPlugins = enterprise.enterpriseDisabledPlugins?.filter { it.forced } ?: return false
    if (forcedEnterpriseDisabledPlugins.isEmpty()) {
      return false
    }

    // A read failure other than cancellation counts as nothing disabled, so every forced-disabled
    // plugin then triggers reconfiguration. Cancellation is rethrown so that coroutine
    // cancellation still propagates.
    val actualDisabledPlugins = try {
      intelliJDisabledPluginsManager.getDisabledPluginsIds(toolInstance).map { it.id }.toSet()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      emptySet()
    }

    return forcedEnterpriseDisabledPlugins.any { !actualDisabledPlugins.contains(it.value) }
  }

  private suspend fun hasNonInstalledForcedPlugins(toolInstance: ToolInstance): Boolean {
    val enterprise = toolInstance.channel.enterprise ?: return false

    // Unlike the other two lists, this one is used without a null check.
    val forcedEnterprisePlugins = enterprise.enterpriseInstalledPlugins.filter { it.forced }
    if (forcedEnterprisePlugins.isEmpty()) {
      return false
    }

    val pluginsDirPath = intellijDirectoriesPathResolver.resolvePluginsDirectoryPath(toolInstance) ?: return false

    // A forced plugin counts as not installed when it has no folder name, when its folder is
    // missing, or when the folder holds at most one entry. For example, a folder with a single
    // file inside is treated as incomplete.
    return forcedEnterprisePlugins.any { plugin ->
      val pluginDirPath = pluginsDirPath.resolve(plugin.unpackedPluginFolderName ?: return@any true)
      !fileSystem.exists(pluginDirPath) || fileSystem.listRecursively(pluginDirPath).count() <= 1
    }
  }

  /**
   * Returns null only when the channel has no enterprise settings. A missing VM-option list or
   * disabled-plugin list becomes an empty list.
   */
  private fun getToolOptions(toolInstance: ToolInstance): Pair<AppTypeAndBuild, ToolV2>? {
    val enterprise = toolInstance.channel.enterprise ?: return null
    val extension = toolInstance.tool.enterpriseExtension
    val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
    val appType = appTypeAndBuild.toolId
    val snapshotOrBuild = appTypeAndBuild.build
    return appTypeAndBuild to ToolV2(
      appType,
      snapshotOrBuild,
      vmOptions = VmOptionsV2(enterprise.enterpriseVmOptions.orEmpty().map {
        // For example, a forced option gets ADD_PERMANENTLY and a non-forced one gets ADD_ONCE.
        EnterpriseVmOption(it, if (it.forced) ProvisionMode.ADD_PERMANENTLY else ProvisionMode.ADD_ONCE)
      }),
      disabledPlugins = DisabledPluginOptionsV2(
        enterprise.enterpriseDisabledPlugins.orEmpty(),
        enterprise.enterpriseNotDisabledPlugins.orEmpty()
      ),
      enabledPlugins = EnabledPluginOptionsV2(enterprise.enterpriseInstalledPlugins.map {
        PluginInstallDataV2(
          url = it.url,
          enterpriseSetting = EnterpriseSetting(it.pluginId.id, it.forced, null),
          version = it.version,
        )
      }),
      notifications = ToolNotifications(extension?.notification)
    )
  }

}
