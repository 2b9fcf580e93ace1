/*
 * Builds configuration steps for a tool from its ToolV2 config: one installs extensions, one
 * applies settings, and one marks initial configuration as ended. The first two are anonymous
 * steps that perform their side effect and return the same ToolInstance they received, using the
 * OS, file system and helpers held by the factory.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseInitialConfigurationEndedStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsLocator
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

class VSCodeConfigurationStepsFactory(
  private val os: Os,
  private val fileSystem: FileSystem,
  internal val extensionInstaller: EnterpriseVsCodeExtensionInstaller,
  private val settingsManager: EnterpriseVsCodeSettingsManager,
) {
  fun createVsCodeExtensionStep(config: ToolV2): EnterpriseToolConfigurationStep {
    return object : EnterpriseToolConfigurationStep {
      override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Any failure from installExtensions propagates out of execute, since nothing here catches
        // it.
        extensionInstaller.installExtensions(config, toolInstance)
        return toolInstance
      }
    }
  }

  fun createVsCodeSettingsStep(config: ToolV2): EnterpriseToolConfigurationStep {
    return object : EnterpriseToolConfigurationStep {
      override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // A new locator is built on every execution from the OS, this config's toolId and the file
        // system.
        settingsManager.applySettings(config, EnterpriseVsCodeSettingsLocator(os, config.toolId, fileSystem))
        return toolInstance
      }
    }
  }

  fun createConfigurationEndedStep(channelId: ChannelId, launchRestrictionManager: LaunchRestrictionManager): EnterpriseToolConfigurationStep {
    // Unlike the other steps, this one takes its channel and restriction manager per call rather
    // than from the factory's fields.
    return EnterpriseInitialConfigurationEndedStep(channelId, launchRestrictionManager)
  }
}
