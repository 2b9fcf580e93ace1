/*
 * Builds the individual enterprise configuration steps by pairing the long-lived dependencies
 * injected once into the factory with the per-run data passed to each create method. Each call
 * constructs a new step object, so no step state carries over between configuration runs. The same
 * EnterpriseToolInstanceUpdater is shared by the restriction notification, VM options, disabled
 * plugins and required plugins steps, while the configuration-ended step gets only its call
 * arguments. The factory imposes no ordering; callers choose which steps to create and in what
 * sequence to run them.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting

/**
 * The whole list of ToolDisabledPluginsManager instances goes to the disabled plugins step, so no
 * single manager is picked here.
 */
@VisibleForTesting
class EnterpriseToolConfigurationStepsFactory(
  private val fileSystem: FileSystem,
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
) {

  /**
   * Both arguments may be null; they are forwarded as they are, without checks.
   */
  fun createRestrictionNotificationConfigurationStep(
    ideExpiration: ToolNotification?,
    resolvedForBuild: BuildNumber?
  ): EnterpriseToolConfigurationStep =
    EnterpriseRestrictionNotificationConfigurationStep(ideExpiration, resolvedForBuild, enterpriseToolInstanceUpdater)

  /**
   * vmOptionsChanges is the precomputed result whose subtype selects the branch the VM options
   * step takes.
   */
  fun createVmOptionsConfigurationStep(
    vmOptions: VmOptionsV2,
    vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result
  ): EnterpriseToolConfigurationStep =
    EnterpriseVmOptionsConfigurationStep(
      enterpriseVmOptionsManager,
      enterpriseConfigManager,
      vmOptions,
      vmOptionsChanges,
      enterpriseToolInstanceUpdater
    )

  fun createDisabledPluginsConfigurationStep(
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>,
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result
  ): EnterpriseToolConfigurationStep =
    EnterpriseDisabledPluginsConfigurationStep(
      toolDisabledPluginsManagers,
      disabledPlugins,
      notDisabledPlugins,
      disabledPluginsChanges,
      enterpriseToolInstanceUpdater
    )

  fun createRequiredPluginsConfigurationStep(
    enabledPlugins: EnabledPluginOptionsV2,
    downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>
  ): EnterpriseToolConfigurationStep =
    EnterpriseRequiredPluginsConfigurationStep(
      fileSystem,
      enterpriseRequiredPluginsManager,
      enabledPlugins,
      downloadedPlugins,
      enterpriseToolInstanceUpdater
    )

  /**
   * channelId and launchRestrictionManager come from the caller rather than the factory's fields,
   * so one factory can create end steps for different channels.
   */
  fun createConfigurationEndedStep(
    channelId: String,
    launchRestrictionManager: LaunchRestrictionManager
  ): EnterpriseToolConfigurationStep =
    EnterpriseInitialConfigurationEndedStep(channelId, launchRestrictionManager)
}
