/*
 * Applies enterprise-supplied options to a tool instance and returns the reconfigured copy.
 * configure blocks launches of the tool's channel while this runs, whenever a channel id can be
 * found for its installation directory, and lifts the block in a finally. applyTbeOptions checks
 * the tool type, the enterprise config and the account, then fetches options for the tool's type
 * and build. It makes sure the channel carries an EnterpriseChannelExtension and passes a list of
 * steps to EnterpriseMultistepToolConfigurator. If any precondition fails, the input instance is
 * returned unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseToolConfigurator(
  private val accountManager: AccountManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
  private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
  private val launchRestrictionManager: LaunchRestrictionManager,
  private val toolManagerProvider: ToolManagerProvider,
  private val idesMetrics: IDESMetrics,
) : UniversalToolConfigurator() {
  /**
   * Looks up the channel id so that a launch can't start while the options are being changed.
   */
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val toolManager = toolManagerProvider.getToolManager()
    val channelId = toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
    val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
    // With no channel id there is nothing to block, so the options are still applied, just without
    // a launch restriction.
    if (channelId == null) {
      return applyTbeOptions(toolInstance)
    }

    // The finally clause lifts the restriction under the same reason even if applyTbeOptions
    // throws, so the channel isn't left blocked.
    launchRestrictionManager.prohibitLaunch(channelId, reason)
    try {
      return applyTbeOptions(toolInstance)
    } finally {
      launchRestrictionManager.allowLaunch(channelId, reason)
    }

  }

  private suspend fun applyTbeOptions(toolInstance: ToolInstance): ToolInstance {
    val applicationType = toolInstance.tool.toolId
    if (WellKnownApplications.nonConfigurableByEnterprise.contains(applicationType)) return toolInstance

    val enterpriseConnectConfig = enterpriseConfigManager.config.value
    // Only the first enterprise account is used. An empty list gives null and stops here, like a
    // missing config.
    val enterpriseAccount = accountManager.enterprise.accounts.value.firstOrNull()
    if (enterpriseConnectConfig == null || enterpriseAccount == null) return toolInstance
    val appTypeAndBuild = AppTypeAndBuild(applicationType, toolInstance.tool.buildNumber)
    val toolOptions = enterpriseToolOptionsProvider.getToolOptions(listOf(appTypeAndBuild))
    // A null response means no options could be fetched. This is logged and the tool is left as
    // is.
    if (toolOptions == null) {
      Logger.warn("Unable to apply TBE settings to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} due to null options")
      return toolInstance
    }
    // If the response has no entry for this type and build, a ToolV2 built from just the type and
    // build is used, so the steps still run.
    val toolOption = toolOptions.toolOptions[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)
    Logger.info("The following TBE options=${toolOption.buildDescription()} are ready to be applied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
    Logger.debug { "Options without trimming ${toolOption.buildDescription(false)}" }

    //add tbe ide extension
    val channelWithEnterpriseExtension = toolInstance.channel.run {
      // The extension is added only once. If the channel already has one, the same channel object
      // is kept rather than a copy.
      if (extensions.any { it is EnterpriseChannelExtension }) this else {
        copy(extensions = extensions + EnterpriseChannelExtension())
      }
    }

    val newToolInstance = toolInstance.copy(channel = channelWithEnterpriseExtension)

    // Non-VSCode tools without an IntelliJ extension only get the restriction notification step
    if (WellKnownApplications.ifNonVSCodeOrNull(newToolInstance) { newToolInstance.tool.intellijExtension == null } == true) {
      val steps = listOf(
        enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(toolOption.notifications.ideExpiration),
      )
      val multistepToolConfigurator = EnterpriseMultistepToolConfigurator(steps)
      return multistepToolConfigurator.reconfigure(newToolInstance)
    } else {
      // The full reconfiguration runs inside a duration measurement under the name
      // enterprise_reconfigure. The restriction-only branch above is not measured.
      return idesMetrics.measureDuration("enterprise_reconfigure") {
        val steps = enterpriseToolConfigurationStepsFactory.createConfigurationSteps(
          toolOption,
          applicationType,
          enterpriseConnectConfig,
          enterpriseRequiredPluginsManager,
          enterpriseVmOptionsChangesCalculator,
          enterpriseDisabledPluginsChangesCalculator,
        )
        EnterpriseMultistepToolConfigurator(steps).reconfigure(newToolInstance)
      }
    }
  }
}
