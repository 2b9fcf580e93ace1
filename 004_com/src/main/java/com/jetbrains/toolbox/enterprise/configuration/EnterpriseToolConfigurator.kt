/*
 * Applies enterprise-managed settings to a tool instance while it is being configured. configure
 * first checks whether the channel's installation directory already belongs to a known channel; if
 * so, it blocks launching that channel while configureTool runs and lifts the block in a finally
 * block. configureTool works through a chain of early exits (unmanaged channel, app type not
 * configurable by enterprise, client in local mode, no config or account, no options), each
 * returning the input or the app-type-updated instance. Otherwise it picks the ToolV2 options for
 * the current IDE mode, makes sure the channel carries an enterprise extension, and then either
 * reconfigures with those options under a timing metric or runs a single restriction-notification
 * step.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.vscode.enterprise.configuration.VSCodeConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.enterprise.rest.ToolOptions
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import org.tinylog.kotlin.Logger

/**
 * Gathers its collaborators through the constructor and keeps no mutable state of its own, so each
 * configure call depends only on its argument and the providers' current values.
 */
internal class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val vsCodeConfigurationStepsFactory: VSCodeConfigurationStepsFactory,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val idesMetrics: IDESMetrics
) : UniversalToolConfigurator() {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance? {
        // A null result means no channel is registered for this directory, so there is nothing to
        // block from launching and configuration runs without a restriction.
        val alreadyInstalledChannelId = toolManagerProvider.toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
        val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
        if (alreadyInstalledChannelId == null) {
            return configureTool(toolInstance)
        }
        // The finally block releases the same channel and reason even if configureTool throws or
        // the coroutine is cancelled, so the tool is never left unable to launch.
        launchRestrictionManager.prohibitLaunch(alreadyInstalledChannelId, reason)
        try {
            return configureTool(toolInstance)
        } finally {
            launchRestrictionManager.allowLaunch(alreadyInstalledChannelId, reason)
        }
    }

    private suspend fun configureTool(toolInstance: ToolInstance): ToolInstance? {
        // The comparison with true makes a null extension count as managed, so only an explicit
        // unmanaged flag skips the rest, returning the original instance untouched.
        if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true) {
            Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)} is unmanaged, skipping TBE configuration")
            return toolInstance
        }
        val instanceWithAppType = enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
        // The app type is read back from the updated instance's extension, and every later check
        // and query uses that value.
        val finalAppType = enterpriseAppTypeProvider.provideAppTypeFromExtension(instanceWithAppType)
        if (finalAppType in WellKnownApplications.nonConfigurableByEnterprise) {
            return instanceWithAppType
        }
        val currentIdeMode = enterpriseIdeModesProvider.currentSetupToIdeMode(enterpriseChannelExtensionModifier)
        // The client app type is left alone only in local mode; in any other mode it falls through
        // and gets enterprise options like other tools.
        if ((finalAppType == WellKnownApplications.jetBrainsClient) && (currentIdeMode == EnterpriseIdeMode.Local)) {
            return instanceWithAppType
        }
        val enterpriseConfig =
            enterpriseConfigManager.config.value
        // Only the first enterprise account is used; an empty account list yields null and ends
        // configuration below.
        val account = accountManager.enterprise.accounts.value.firstOrNull()

        if (enterpriseConfig == null || account == null) {
            return instanceWithAppType
        }

        val appTypeAndBuild = AppTypeAndBuild(finalAppType, instanceWithAppType.tool.buildNumber)
        // One query key is built per mode in ideModesToBeQueried, all sharing the app type and
        // build. With two modes, two AppTypeAndBuild values are sent, differing only in ideMode.
        val appTypeAndBuilds: List<AppTypeAndBuild> =
            enterpriseIdeModesProvider.ideModesToBeQueried.map { appTypeAndBuild.copy(ideMode = it) }

        val toolOptions: ToolOptions? = enterpriseToolOptionsProvider.getToolOptions(appTypeAndBuilds)
        if (toolOptions == null) {
            Logger.warn("Unable to apply TBE settings to ${instanceWithAppType.channel.displayNameWithVersion(instanceWithAppType.tool as EphemeralTool)} due to null options")
            return instanceWithAppType
        }

        // From the combined response, the entry matching the installed app type and build for the
        // current setup mode is chosen.
        val toolOptionsForInstalledIDE: ToolV2 =
            toolOptions.toolOptions.getToolOptionsByAppTypeAndBuildIdeModeAware(
                appTypeAndBuild,
                ideMode = currentIdeMode
            )

        Logger.info("The following TBE options=${toolOptionsForInstalledIDE.buildDescription()} are ready to be applied to ${instanceWithAppType.channel.displayNameWithVersion(instanceWithAppType.tool as EphemeralTool)}")
        // The lambda form builds the untrimmed description only when debug logging is enabled.
        Logger.debug { "Options without trimming ${toolOptionsForInstalledIDE.buildDescription(false)}" }

        val enterpriseChannelExtension = enterpriseChannelExtensionModifier.withAddedExtensionIfAbsent(instanceWithAppType.channel)
        // The copy swaps in the channel that has the enterprise extension and keeps the tool and
        // other fields as they were.
        val updatedInstance = instanceWithAppType.copy(channel = enterpriseChannelExtension)

        // Non-VSCode tools without an IntelliJ extension only get the restriction notification step
        return if (WellKnownApplications.ifNonVSCodeOrNull(updatedInstance) { updatedInstance.tool.intellijExtension == null } != true) {
            // The helper's result is compared with true, so a false or null result both lead to
            // full reconfiguration, timed under the enterprise_reconfigure event.
            idesMetrics.measureDuration(eventId = "enterprise_reconfigure") {
                updatedInstance.reconfigureWithOptions(
                    updatedInstance.tool,
                    toolOptionsForInstalledIDE,
                    enterpriseConfig
                )
            }
        } else {
            // The steps list holds one step, which gets the IDE expiration notification from the
            // chosen options.
            val multistepToolConfigurator =
                EnterpriseMultistepToolConfigurator(
                    steps = listOf(
                        enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                            toolAvailabilityEndsNotification = toolOptionsForInstalledIDE.notifications.ideExpiration
                        )
                    ),
                    enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier
                )
            multistepToolConfigurator.reconfigure(updatedInstance)
        }
    }
}
