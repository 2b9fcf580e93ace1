/*
 * Applies enterprise policy settings to installed tool instances: expiration notifications, VM
 * options, disabled plugins and required plugins. Each instance is matched to a ToolV2 entry by
 * tool id and build number. In one child coroutine per tool, plugin downloads and the VM-option
 * diff run concurrently while the disabled-plugin diff runs inline. The three results are merged
 * into EnterpriseToolUpdates, which decides whether ToolManager closes and reconfigures the tool.
 * Both public methods do nothing without a config path, and they return only after every per-tool
 * coroutine has finished.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolTerminatorFactory
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own, so every value a call needs lives in that call's local
 * variables and concurrent per-tool coroutines share only the injected collaborators.
 */
@Suppress("LocalVariableName")
internal class EnterpriseToolsReconfigurator(
    private val toolManager: ToolManager,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager
) {
    /**
     * Applies a newly received policy to every matching instance, including tools without an
     * IntelliJ extension, which only receive the notification step.
     */
    suspend fun reconfigure(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ) {
        // Lets the per-tool launches below run concurrently while this function suspends until all
        // of them finish; an exception in one child cancels the siblings and is rethrown here.
        coroutineScope {
            // Without a config path, no instance is touched at all, not even the notification-only
            // tools.
            val configPath = enterpriseConfigManager.getConfigPath() ?: return@coroutineScope

            toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
                val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
                // The key is tool id plus build number, so a policy entry for another build of the
                // same tool does not apply and the instance is skipped.
                val newTool = options[appTypeAndBuild] ?: return@forEach
                // The Toolbox app itself and the JetBrains client are never reconfigured here,
                // even when a matching policy entry exists.
                if (appTypeAndBuild.appType == WellKnownApplications.toolbox ||
                    appTypeAndBuild.appType == WellKnownApplications.jetBrainsClient
                ) {
                    return@forEach
                }
                // Tools without an IntelliJ extension only get the restriction notification step
                if (toolInstance.tool.intellijExtension == null) {
                    // This path reconfigures without a terminator, so the tool is not closed,
                    // unlike the reconfigureClosed calls below.
                    toolManager.reconfigure(
                        channelId = channelId,
                        toolConfigurator = EnterpriseMultistepToolConfigurator(
                            listOf(
                                enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                                    newTool.notifications.ideExpiration
                                )
                            )
                        )
                    )
                    return@forEach
                }

                // Each IntelliJ-based tool gets its own child coroutine, so one slow plugin
                // download does not hold up the other tools.
                launch {
                    // Both async blocks start before the disabled-plugin diff, which then runs on
                    // this coroutine while they are in flight.
                    val loadingPlugins = async {
                        enterpriseRequiredPluginsManager.downloadPlugins(toolInstance, newTool.enabledPlugins)
                    }
                    val calculatingVmOptionsChanges = async {
                        enterpriseVmOptionsChangesCalculator.calculateChanges(
                            toolInstance,
                            newTool.vmOptions,
                            configPath
                        )
                    }

                    val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                        toolInstance,
                        newTool.disabledPlugins,
                        newTool.enabledPlugins
                    )
                    // Both results are needed before any step is built; a failure in either async
                    // rethrows here and aborts this tool's coroutine.
                    val vmOptionsChanges = calculatingVmOptionsChanges.await()
                    val downloadedPlugins = loadingPlugins.await()

                    // The steps run in list order: notification, VM options, disabled plugins,
                    // then required plugins.
                    val configurator = EnterpriseMultistepToolConfigurator(
                        listOf(
                            enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                                newTool.notifications.ideExpiration
                            ),
                            enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                                newTool.vmOptions,
                                vmOptionsChanges
                            ),
                            enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                                newTool.disabledPlugins,
                                disabledPluginsChanges
                            ),
                            enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                                newTool.enabledPlugins,
                                downloadedPlugins
                            )
                        )
                    )
                    // Keeps only the auto-installed settings whose plugin id was actually
                    // downloaded. For example, if X and Y are auto-installed but only X was
                    // downloaded, only X's setting goes on.
                    val autoInstalled = newTool.enabledPlugins.autoInstalled.mapNotNull { pluginInstallData ->
                        pluginInstallData.enterpriseSetting.takeIf { enterpriseSetting ->
                            downloadedPlugins.any { it.pluginId == enterpriseSetting.value }
                        }
                    }
                    val updates = composeToolUpdates(
                        vmOptionsChanges,
                        disabledPluginsChanges,
                        autoInstalled
                    )
                    // Unlike reconfigureIfNeeded, this check treats any non-null vmOptions as a
                    // change, even an empty one.
                    val hasUpdates = updates.vmOptions != null ||
                            !updates.disabledPlugins.isNullOrEmpty() ||
                            !updates.notDisabledPlugins.isNullOrEmpty() ||
                            !updates.requiredPlugins.isNullOrEmpty()

                    if (hasUpdates) {
                        // When something changed, the tool is closed through a terminator built
                        // from the updates, and then the configurator's steps are applied.
                        toolManager.reconfigureClosed(
                            channelId = channelId,
                            toolTerminator = enterpriseToolTerminatorFactory.createToolTerminator(
                                updates
                            ),
                            toolConfigurator = configurator
                        )
                    } else {
                        // With no changes, the configurator built above is not applied. Only the
                        // stored instance record is refreshed from the new policy, and the tool
                        // stays open.
                        toolManager.changeToolInstance(channelId) { currentToolInstance ->
                            EnterpriseToolInstanceUpdater.updateToolInstance(
                                currentToolInstance,
                                newTool
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Reapplies forced settings to already configured tools, but only when the current state
     * differs from the policy. The notification step is not included.
     */
    suspend fun reconfigureIfNeeded(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ) {
        coroutineScope {
            val configPath = enterpriseConfigManager.getConfigPath() ?: return@coroutineScope

            toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
                if (toolInstance.tool.intellijExtension == null) {
                    return@forEach
                }

                val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
                val newTool = options[appTypeAndBuild] ?: return@forEach
                launch {
                    val loadingPlugins = async {
                        // Uses downloadForcedPluginsIfNeeded rather than downloadPlugins, so the
                        // resulting list can be empty when nothing forced is missing.
                        enterpriseRequiredPluginsManager.downloadForcedPluginsIfNeeded(
                            toolInstance,
                            newTool.enabledPlugins
                        )
                    }
                    val calculatingVmOptionsChanges = async {
                        enterpriseVmOptionsChangesCalculator.calculateChanges(
                            toolInstance,
                            newTool.vmOptions,
                            configPath
                        )
                    }

                    val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                        toolInstance,
                        newTool.disabledPlugins,
                        newTool.enabledPlugins
                    )
                    val vmOptionsChanges = calculatingVmOptionsChanges.await()
                    val downloadedPlugins = loadingPlugins.await()
                    val autoInstalled = newTool.enabledPlugins.autoInstalled.mapNotNull { pluginInstallData ->
                        pluginInstallData.enterpriseSetting.takeIf { enterpriseSetting ->
                            downloadedPlugins.any { it.pluginId == enterpriseSetting.value }
                        }
                    }
                    val updates = composeToolUpdates(
                        vmOptionsChanges,
                        disabledPluginsChanges,
                        autoInstalled
                    )

                    // Every field, including vmOptions, counts only when it is non-null and
                    // non-empty.
                    val hasUpdates = !updates.vmOptions.isNullOrEmpty() ||
                            !updates.disabledPlugins.isNullOrEmpty() ||
                            !updates.notDisabledPlugins.isNullOrEmpty() ||
                            !updates.requiredPlugins.isNullOrEmpty()
                    if (hasUpdates) {
                        Logger.info("TBE forced settings will be reapplied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                        // The configurator is built only when there is something to apply, and it
                        // leaves out the restriction notification step.
                        val configurator = EnterpriseMultistepToolConfigurator(
                            listOf(
                                enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                                    newTool.vmOptions,
                                    vmOptionsChanges
                                ),
                                enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                                    newTool.disabledPlugins,
                                    disabledPluginsChanges
                                ),
                                enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                                    newTool.enabledPlugins,
                                    downloadedPlugins
                                )
                            )
                        )
                        toolManager.reconfigureClosed(
                            channelId = channelId,
                            toolTerminator = enterpriseToolTerminatorFactory.createToolTerminator(updates),
                            toolConfigurator = configurator
                        )
                    } else {
                        // Nothing is changed in this branch. Unlike reconfigure, the instance
                        // record is not refreshed.
                        Logger.info("No forced TBE settings to reapply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                    }
                }
            }
        }
    }

    /**
     * Starts from a default EnterpriseToolUpdates and copies in a field only when its source
     * reports changes. For example, if the VM-option diff reports changes, the disabled-plugin
     * diff does not and one plugin was downloaded, only vmOptions and requiredPlugins are set.
     */
    private fun composeToolUpdates(
        vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
        disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
        downloadedPlugins: List<EnterpriseSetting>
    ): EnterpriseToolUpdates {
        var updates = EnterpriseToolUpdates()
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
            updates = updates.copy(vmOptions = vmOptionsChanges.vmOptions)
        }
        // Disabled and not-disabled plugins come from one Changes result, so they are always set
        // together.
        if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
            updates = updates.copy(
                disabledPlugins = disabledPluginsChanges.enterpriseDisabledPlugins,
                notDisabledPlugins = disabledPluginsChanges.enterpriseNotDisabledPlugins
            )
        }
        // An empty list leaves requiredPlugins at its default, which the callers' isNullOrEmpty
        // checks read as no required-plugin change.
        if (downloadedPlugins.isNotEmpty()) {
            updates = updates.copy(requiredPlugins = downloadedPlugins)
        }
        return updates
    }
}
