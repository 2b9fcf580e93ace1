/*
 * Applies enterprise-managed settings to an installed tool instance and returns the reconfigured
 * instance. configure returns the instance unchanged when its channel is marked unmanaged, when it
 * is the JetBrains Client in local mode, or when the enterprise config, account or fetched options
 * are missing. Otherwise it fetches options for every queried IDE mode, picks those for the
 * current mode, adds the enterprise channel extension, and passes the instance through each
 * supporting reconfigurator in list order. The whole pass is measured for statistics, and
 * launching the channel found at the install path is prohibited until it finishes.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.fus.withFusContext
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val toolReconfigurators: List<SingleToolReconfigurator>,
    statisticsManagerLazy: Lazy<StatisticsManager>,
) : UniversalToolConfigurator() {
    /**
     * Resolved through the lazy delegate on first access, which happens only when configure runs.
     */
    private val statisticsManager by statisticsManagerLazy

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // Local function so the same measured pass can run with or without the launch restriction
        // below.
        suspend fun configureWithFus(): ToolInstance = withFusContext(statisticsManager) {
            measure(Fus.Counters.Enterprise.toolConfigurator) {
                val enterpriseExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                // A null extension fails the == true check, so channels without the enterprise
                // extension are treated as managed.
                if (enterpriseExtension?.isUnmanaged == true) {
                    Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, skipping TBE configuration")
                    return@measure toolInstance
                }

                // Shadows the parameter: every later use, including the copy and the
                // isToolSupported check, sees the instance with the updated app type.
                val toolInstance = enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
                val applicationType = enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance)
                val ideMode = enterpriseIdeModesProvider.currentSetupToIdeMode(enterpriseChannelExtensionModifier)
                if (applicationType == WellKnownApplications.jetBrainsClient && ideMode == EnterpriseIdeMode.Local) {
                    // JetBrains Client in local mode is left unchanged
                    return@measure toolInstance
                }

                // Both values are read once as snapshots, and only the first enterprise account is
                // used.
                val enterpriseConfig = enterpriseConfigManager.config.value
                val enterpriseAccount =
                    accountManager.enterprise.accounts.value.firstOrNull()
                if (enterpriseConfig == null || enterpriseAccount == null) {
                    return@measure toolInstance
                }

                val appTypeAndBuild = AppTypeAndBuild(applicationType, toolInstance.tool.buildNumber)
                // One query per IDE mode to be queried; with two modes this yields two
                // AppTypeAndBuild values that differ only in ideMode.
                val getToolOptionsInput = enterpriseIdeModesProvider.ideModesToBeQueried.map {
                    appTypeAndBuild.copy(ideMode = it)
                }
                val toolOptions = measure(Fus.Counters.Enterprise.toolOptions) {
                    enterpriseToolOptionsProvider.getToolOptions(getToolOptionsInput)
                }
                if (toolOptions == null) {
                    Logger.warn("Unable to apply TBE settings to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} due to null options")
                    return@measure toolInstance
                }

                // Options were fetched for all queried modes, but only those matching the current
                // ideMode are applied.
                val options =
                    toolOptions.toolOptions.getToolOptionsByAppTypeAndBuildIdeModeAware(
                        appTypeAndBuild,
                        ideMode,
                    )

                Logger.info("The following TBE options=${options.buildDescription()} are ready to be applied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                // The lambda form builds the untrimmed description only when debug logging is
                // enabled.
                Logger.debug { "Options without trimming ${options.buildDescription(false)}" }

                // Adding the extension only if absent means configuring the same instance again
                // does not stack extensions.
                val reconfiguredTool = toolInstance.copy(
                    channel = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(toolInstance.channel)
                )
                // Filtering keeps the order of toolReconfigurators, which fixes the order in which
                // they are applied.
                val reconfigurators = toolReconfigurators.filter { it.isToolSupported(appTypeAndBuild, toolInstance) }
                Logger.debug {
                    "Selected reconfigurators: " + reconfigurators.map { reconfigurator ->
                        reconfigurator::class
                    }.joinToString()
                }

                return@measure coroutineScope {
                    // Each reconfigurator gets the previous one's output, so with A then B the
                    // result is B applied to A's result. With an empty list, reconfiguredTool is
                    // returned with only the extension added.
                    reconfigurators.fold(reconfiguredTool) { tool, singleToolReconfigurator ->
                        singleToolReconfigurator
                            .createFirstTimeConfigurator(tool, options, enterpriseConfig.configPath)
                            .reconfigure(tool)
                    }
                }
            }
        }

        // A null result means no known channel owns this directory, so there is nothing to block
        // from launching.
        val channelForInstallPath = toolManagerProvider.toolManager
            .tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
        val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
        if (channelForInstallPath == null) {
            return configureWithFus()
        } else {
            // Launch is prohibited before configuring so the tool is not started while its
            // settings are being rewritten.
            launchRestrictionManager.prohibitLaunch(channelForInstallPath, reason)
            return try {
                configureWithFus()
            } finally {
                // Runs even if configuration throws or is cancelled, so the channel never stays
                // blocked.
                launchRestrictionManager.allowLaunch(channelForInstallPath, reason)
            }
        }
    }
}
