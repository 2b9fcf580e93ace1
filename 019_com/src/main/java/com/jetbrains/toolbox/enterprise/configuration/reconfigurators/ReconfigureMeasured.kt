/*
 * Reconfigures an IntelliJ-like tool against an enterprise policy inside a measured block. It
 * first prepares the reconfiguration, then decides whether any change requires the tool to be
 * closed. If so, it hands the tool manager a terminator and a multistep configurator to run while
 * the tool is closed. With nothing to apply, it lifts the enterprise launch restriction and
 * persists the prepared settings directly on the tool instance.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.currentCoroutineContext

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * Extension on IntellijLikeReconfigurator, so its step factory, launch restriction manager,
 * instance updater and running-status checker come from the receiver, while the caller supplies
 * the channel and the tool manager that applies the result.
 */
@Suppress("UnstableApiUsage")
internal suspend fun IntellijLikeReconfigurator.reconfigureMeasured(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path,
    channel: ChannelId,
    toolManager: ToolManager
) {
    // All work runs inside measure, tied to the tool reconfigurator counter and this tool
    // instance.
    measure(Fus.Counters.Enterprise.toolReconfigurator, toolInstance) {
        // Passes isPreconfigured = false, and every decision below reads from this one prepared
        // result.
        val preparedReconfiguration =
            prepareReconfiguration(toolInstance, options, configPath, isPreconfigured = false)
        val updates = preparedReconfiguration.updates
        // plugin enable/disable changes only count while the tool is not running
        val hasUpdates = !updates.vmOptions.isNullOrEmpty() ||
            !updates.predefinedVmOptions.isNullOrEmpty() ||
            updates.doesContainImmediateDisabledPluginsUpdate ||
            ((!updates.disabledPlugins.isNullOrEmpty() || !updates.notDisabledPlugins.isNullOrEmpty()) &&
                !toolRunningStatusChecker.isRunning(toolInstance)) ||
            !updates.requiredPlugins.isNullOrEmpty()
        if (hasUpdates) {
            Logger.info { "There are updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
            Logger.debug { "Final calculated changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are ${preparedReconfiguration.updates}" }

            // Steps run in this order and end with the configuration-ended step. listOfNotNull
            // drops any step the factory returns as null, and the FUS context of the current
            // coroutine, if present, is passed along.
            val enterpriseMultistepToolConfigurator = EnterpriseMultistepToolConfigurator(
                listOfNotNull(
                    enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(options.notifications.ideExpiration),
                    enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(options.vmOptions, preparedReconfiguration.vmOptionsChanges),
                    enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                        preparedReconfiguration.disabledPluginsToPersist,
                        preparedReconfiguration.notDisabledPluginsToPersist,
                        preparedReconfiguration.disabledPluginsChanges
                    ),
                    enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(options.enabledPlugins, preparedReconfiguration.downloadedPlugins),
                    enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(channel, launchRestrictionManager)
                ),
                enterpriseChannelExtensionModifier,
                currentCoroutineContext()[EnterpriseFusContext]
            )

            // The terminator is built from the same updates checked above, the multistep
            // configurator is the open-tool action, and the tool's build number is passed along.
            toolManager.reconfigureClosed(
                channelId = channel,
                closeToolAction = enterpriseToolTerminatorFactory.createToolTerminator(
                    preparedReconfiguration.updates
                ),
                openToolAction = enterpriseMultistepToolConfigurator,
                buildNumber = toolInstance.tool.buildNumber
            )
        } else {
            Logger.info { "There are no updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }

            // With nothing to apply, the CONFIGURING_BY_ENTERPRISE launch prohibition for this
            // channel is lifted inside the instance change.
            toolManager.changeToolInstance(channel) {
                launchRestrictionManager.allowLaunch(
                    channel,
                    LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                )

                // Postponable disable and enable changes are removed via without from the sets
                // persisted now. For example, persisting disabled {a, b} with postponable disables
                // {b} is meant to store {a}. When the changes result is not Changes, orEmpty
                // leaves nothing to remove.
                enterpriseToolInstanceUpdater.updateToolInstance(
                    toolInstance = it,
                    options = options,
                    preparedDisabledToolPlugins = preparedReconfiguration.disabledPluginsToPersist.without(
                        (preparedReconfiguration.disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.postponableDisableChanges.orEmpty()
                    ),
                    preparedEnabledToolPlugins = preparedReconfiguration.notDisabledPluginsToPersist.without(
                        (preparedReconfiguration.disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.postponableEnableChanges.orEmpty()
                    )
                )
            }
        }
    }
}
