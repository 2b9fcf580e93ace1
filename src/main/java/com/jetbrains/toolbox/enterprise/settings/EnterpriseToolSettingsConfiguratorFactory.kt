/*
 * Turns the server's per-tool options into a configurator that updates one tool instance at a
 * time. The inner configurator reads the factory's managers. It looks up the instance's tool id
 * and build, has the calculators work out the VM option and disabled plugin changes, and downloads
 * the required plugins. It applies the changes through the restarter only when one of them fills
 * an update. The instance's EnterpriseChannelExtension carries the enterprise state: it is added
 * when missing and removed when the tool leaves enterprise.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds the configurators that apply the Toolbox Enterprise tool options (VM options, disabled and required plugins) to
 * tool instances, through the enterprise VM options and plugins managers. Null options take a tool out of enterprise.
 */
class EnterpriseToolSettingsConfiguratorFactory(
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
  private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager,
  private val enterpriseDisabledPluginsManager: EnterpriseDisabledPluginsManager,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) {
  fun createToolSettingsConfigurator(options: Map<AppTypeAndBuild, ToolV2>?): EnterpriseToolSettingsConfigurator =
    EnterpriseToolSettingsConfigurator(options)

  inner class EnterpriseToolSettingsConfigurator(private val options: Map<AppTypeAndBuild, ToolV2>?) : UniversalToolConfigurator() {
    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration\u2026"))

    override val isSilent: Boolean = true

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
      val configPath = enterpriseConfigManager.config.value?.configPath
      // Without options or a config path, the tool leaves enterprise: its disabled plugins file is
      // deleted and every EnterpriseChannelExtension is filtered out of the channel.
      if (options == null || configPath == null) {
        enterpriseDisabledPluginsManager.removeDisabledPluginsFile(toolInstance)
        return toolInstance.copy(channel = toolInstance.channel.copy(extensions = toolInstance.channel.extensions.filter {
          it !is EnterpriseChannelExtension
        }))
      }
      // The key is the exact pair of tool id and build number; an instance with no entry is
      // returned as it came, without an extension added.
      val option = options[AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)] ?: return toolInstance
      // An empty extension is added before the calculators run, so they and the managers always
      // see an enterprise part on this instance.
      val withExtension = if (toolInstance.channel.enterprise == null) {
        toolInstance.copy(channel = toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension()))
      } else toolInstance

      // All three results are computed before anything is written, so the update record below can
      // decide whether a relaunch is needed.
      val vmOptionsChanges = enterpriseVmOptionsChangesCalculator.calculateChanges(withExtension, option.vmOptions, configPath)
      val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(withExtension, option.disabledPlugins)
      val downloadedPlugins = enterpriseRequiredPluginsManager.downloadPlugins(withExtension, option.enabledPlugins)
      // A field is filled only from a Changes result or a non-empty download list; any other
      // outcome leaves it null. Each downloaded plugin becomes a forced setting with no
      // description.
      val updates = EnterpriseToolUpdates(
        vmOptions = (vmOptionsChanges as? EnterpriseVmOptionsChangesCalculator.Result.Changes)?.vmOptions,
        disabledPlugins = (disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.enterpriseDisabledPlugins,
        notDisabledPlugins = (disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.enterpriseNotDisabledPlugins,
        requiredPlugins = downloadedPlugins.map { EnterpriseSetting(it.pluginId.id, true, null) }.ifEmpty { null },
      )
      // An all-null record equals the default, so nothing calls for the restarter. Changes limited
      // to predefined VM options are still written here, directly.
      if (updates == EnterpriseToolUpdates()) {
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
          enterpriseVmOptionsManager.setPredefinedVmOptions(withExtension, configPath)
        }
        return withExtension
      }

      // The writes happen inside the restarter's block, and result carries the instance through
      // each step.
      return enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(withExtension, updates, withExtension) {
        var result = withExtension
        when (vmOptionsChanges) {
          is EnterpriseVmOptionsChangesCalculator.Result.Changes ->
            result = enterpriseVmOptionsManager.applyVmOptions(result, vmOptionsChanges.vmOptions, option.vmOptions, configPath)
          is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions ->
            enterpriseVmOptionsManager.setPredefinedVmOptions(result, configPath)
          else -> {}
        }
        if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
          // The calculated full list of disabled ids goes to the IDE's file. The extension keeps
          // the server's own disabled and not-disabled lists, which are what the calculator
          // received from the option.
          intelliJDisabledPluginsManager.saveDisabledPluginsIds(result, disabledPluginsChanges.disabledPlugins.map { PluginId(it) })
          result = result.copy(channel = result.channel.copy(extensions = result.channel.extensions.map {
            if (it is EnterpriseChannelExtension) it.copy(
              enterpriseDisabledPlugins = option.disabledPlugins.disabled,
              enterpriseNotDisabledPlugins = option.disabledPlugins.notDisabled,
            ) else it
          }))
        }
        // Required plugins are installed last, on the instance that already carries the VM option
        // and plugin updates.
        enterpriseRequiredPluginsManager.installPlugins(result, downloadedPlugins, option.enabledPlugins)
      }
    }
  }
}
