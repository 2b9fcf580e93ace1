/*
 * Applies enterprise tool settings to each tool instance it is given, as a silent universal
 * configurator. Toolbox and JetBrains Client are returned as they are. Otherwise it reads the
 * machine config and config path from the enterprise config manager and checks for an enterprise
 * account. When config, path and account all exist, it fetches options for the tool's id and
 * build. Without a config or path, only enterprise-channel tools go on, with null options. A
 * settings configurator built by the factory then produces the returned instance.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolSettingsConfiguratorFactory
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * A universal configurator that applies Toolbox Enterprise tool options to a tool instance.
 */
class EnterpriseToolConfigurator(
  private val accountManager: AccountManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  private val enterpriseToolSettingsConfiguratorFactory: EnterpriseToolSettingsConfiguratorFactory,
) : UniversalToolConfigurator() {
  override val displayName: StateFlow<LocalizableString> = SingleStateFlow<LocalizableString>(trl("Updating configuration\u2026"))

  override val isSilent: Boolean = true

  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    // Toolbox itself and JetBrains Client are left untouched.
    val toolId: ApplicationType = toolInstance.tool.toolId

    if (
      toolId == WellKnownApplications.toolbox ||
      toolId == WellKnownApplications.jetBrainsClient
    ) {
      return toolInstance
    }

    // Both values come from the manager's current config; if either is null, no options are
    // fetched below.
    val config: TbeMachineConfig? = enterpriseConfigManager.config.value?.machineConfig
    val configPath: Path? = enterpriseConfigManager.config.value?.configPath
    val enterpriseAccountProvider = accountManager.enterprise

    val shouldFetchToolOptions = when {
      // Without a machine config, only tools on an enterprise channel are configured, without fetched options
      config == null || configPath == null -> {
        if (toolInstance.channel.enterprise == null) return toolInstance
        false
      }
      // A machine config exists, but no Enterprise account is available
      enterpriseAccountProvider.accounts.value.firstOrNull() == null -> {
        // This branch is reached only when the account list is empty, so a machine config alone
        // never triggers a fetch.
        Logger.info("TBE mode can't be enabled due to a missed Enterprise account")
        return toolInstance
      }
      // Tool options are fetched for this tool
      else -> true
    }

    val toolOptions = if (shouldFetchToolOptions) {
      // The request lists only this tool, identified by its id and build number.
      val appTypeAndBuild = AppTypeAndBuild(
        toolId = toolInstance.tool.toolId,
        build = toolInstance.tool.buildNumber,
      )
      enterpriseToolOptionsProvider.getToolOptions(tools = listOf(appTypeAndBuild))
    } else {
      null
    }

    // When nothing was fetched, toolOptions is null and the factory receives null options.
    val enterpriseToolSettingsConfigurator = enterpriseToolSettingsConfiguratorFactory
      .createToolSettingsConfigurator(options = toolOptions?.toolOptions)

    // The result is whatever the settings configurator returns; this method makes no changes of
    // its own to the instance.
    return enterpriseToolSettingsConfigurator.configure(toolInstance = toolInstance)
  }
}
