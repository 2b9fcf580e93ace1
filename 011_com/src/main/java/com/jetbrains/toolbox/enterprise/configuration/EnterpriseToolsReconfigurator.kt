/*
 * Applies enterprise settings (VM options, disabled plugins, required plugins and IDE expiration
 * notifications) to installed tools, one concurrent child coroutine per eligible channel. Both
 * entry points read the config path and pair each tool instance with its option, keyed by tool id
 * and build number. They then download plugins and compute VM option changes concurrently, compute
 * disabled-plugin changes inline, and fold the three results into one update through
 * composeToolUpdates. A non-empty update makes the tool manager reconfigure the closed tool, using
 * a terminator built from the update and a multistep configurator. Because each body runs inside
 * coroutineScope, a call returns only after every launched per-channel job has finished.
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
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own, and all collaborators are injected, so concurrent per-channel
 * jobs share only the tool manager and the managers passed in.
 */
class EnterpriseToolsReconfigurator(
    private val toolManager: ToolManager,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager
) {

    /**
     * Unconditional pass over every tool except Toolbox and JetBrains Client. A tool with no
     * matching option is still processed with a fallback option. Tools without an IntelliJ
     * extension only get the expiration notification. Tools whose computed update is empty are
     * changed in place instead of being closed.
     */
    suspend fun reconfigure(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ): Unit = coroutineScope {
        val enterpriseConfig = enterpriseConfigManager.config.value
        // Without a config, or with a config that has no path, the whole pass is a no-op and no
        // tool is touched.
        val configPath = enterpriseConfig?.configPath ?: return@coroutineScope
        toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
            val appTypeAndBuild =
                AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
            // The fallback is built from only the app type and build, so every remaining ToolV2
            // field keeps the value its constructor supplies when those two arguments are given.
            val option = options[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)
            // Toolbox itself and JetBrains Client are left untouched
            val toolForReconfiguration = when (appTypeAndBuild.appType) {
                WellKnownApplications.toolbox -> return@forEach
                WellKnownApplications.jetBrainsClient -> return@forEach
                else -> {
                    // Tools without an IntelliJ extension cannot take VM option or plugin changes
                    // here, so they receive only the restriction notification, written
                    // synchronously without launching a job.
                    if (toolInstance.tool.intellijExtension == null) {
                        toolManager.changeToolInstance(channelId) {
                            EnterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
                                it,
                                option.notifications.ideExpiration
                            )
                        }
                        return@forEach
                    }
                    // Only IntelliJ-based instances reach this branch and become the target of the
                    // launched job.
                    toolInstance
                }
            }
            // A separate child per channel lets tools be reconfigured in parallel. Under
            // structured concurrency, an exception in one child cancels the enclosing scope and
            // its sibling jobs.
            launch {
                // Started with async so the plugin download and the VM option calculation overlap
                // with the disabled-plugin calculation below.
                val downloadedPluginsDeferred = async {
                    enterpriseRequiredPluginsManager.downloadPlugins(
                        toolForReconfiguration,
                        option.enabledPlugins
                    )
                }
                val vmOptionsChangesResult = async {
                    enterpriseVmOptionsChangesCalculator.calculateChanges(
                        toolForReconfiguration,
                        option.vmOptions,
                        configPath
                    )
                }
                val disabledPluginsChangesResult = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                    toolForReconfiguration,
                    option.disabledPlugins,
                    option.enabledPlugins
                )
                // Both deferreds are already running, so the await order does not change the
                // result.
                val vmOptionsChanges = vmOptionsChangesResult.await()
                val downloadedPlugins = downloadedPluginsDeferred.await()
                // Keeps only the auto-installed entries whose setting value matches a downloaded
                // plugin id, in autoInstalled order. For example, with A and B auto-installed and
                // only A downloaded, the list holds one setting, for A, and B is dropped.
                val requiredPlugins = option.enabledPlugins.autoInstalled.mapNotNull { pluginInstallData ->
                    downloadedPlugins.firstOrNull { it.pluginId == pluginInstallData.enterpriseSetting.value }
                        ?.let {
                            EnterpriseRequiredPluginSetting(
                                pluginInstallData.enterpriseSetting,
                                pluginInstallData.version
                            )
                        }
                }
                val toolUpdates =
                    composeToolUpdates(vmOptionsChanges, disabledPluginsChangesResult, requiredPlugins)
                // When all five update fields are null or empty, nothing requires closing the
                // tool, so the option is written straight into the instance.
                if (
                    toolUpdates.vmOptions.isNullOrEmpty() &&
                    toolUpdates.predefinedVmOptions.isNullOrEmpty() &&
                    toolUpdates.disabledPlugins.isNullOrEmpty() &&
                    toolUpdates.notDisabledPlugins.isNullOrEmpty() &&
                    toolUpdates.requiredPlugins.isNullOrEmpty()
                ) {
                    toolManager.changeToolInstance(channelId) {
                        EnterpriseToolInstanceUpdater.updateToolInstance(it, option)
                    }
                } else {
                    // Steps run in this order: notification, VM options, disabled plugins,
                    // required plugins. Each step receives both the desired option and the
                    // precomputed change or download result.
                    val multistepToolConfigurator = EnterpriseMultistepToolConfigurator(
                        listOf(
                            enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(option.notifications.ideExpiration),
                            enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                                option.vmOptions,
                                vmOptionsChanges
                            ),
                            enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                                option.disabledPlugins,
                                disabledPluginsChangesResult
                            ),
                            enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                                option.enabledPlugins,
                                downloadedPlugins
                            )
                        )
                    )
                    // The terminator is derived from the composed update, so what it reports to
                    // the user reflects exactly the changes that will be applied.
                    toolManager.reconfigureClosed(
                        channelId,
                        enterpriseToolTerminatorFactory.createToolTerminator(toolUpdates),
                        multistepToolConfigurator
                    )
                }
            }
        }
    }

    /**
     * Selective reapplication: only IntelliJ-based tools that have an explicit option and are not
     * already pending configuration are considered. Plugins come from
     * downloadForcedPluginsIfNeeded, an empty update only logs, and no notification step is added.
     */
    suspend fun reconfigureIfNeeded(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ): Unit = coroutineScope {
        val enterpriseConfig = enterpriseConfigManager.config.value
        val configPath = enterpriseConfig?.configPath ?: return@coroutineScope
        toolInstancesByChannelId.forEach { (channelId, toolInstance) ->
            toolInstance.tool.intellijExtension ?: return@forEach
            val appTypeAndBuild =
                AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
            // There is no fallback option here, so tools missing from options are left alone.
            val option = options[appTypeAndBuild] ?: return@forEach
            // Checked before launching so that no downloads or calculations start for a channel
            // that already awaits configuration.
            if (toolManager.model.value[channelId] is ChannelState.ConfigurationPending) {
                Logger.info(
                    "Skip TBE forced settings reapplication since ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is already in the `ConfigurationPending` state"
                )
                return@forEach
            }
            launch {
                val downloadedPluginsDeferred = async {
                    enterpriseRequiredPluginsManager.downloadForcedPluginsIfNeeded(
                        toolInstance,
                        option.enabledPlugins
                    )
                }
                val vmOptionsChangesResult = async {
                    enterpriseVmOptionsChangesCalculator.calculateChanges(
                        toolInstance,
                        option.vmOptions,
                        configPath
                    )
                }
                val disabledPluginsChangesResult = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                    toolInstance,
                    option.disabledPlugins,
                    option.enabledPlugins
                )
                val vmOptionsChanges = vmOptionsChangesResult.await()
                val downloadedPlugins = downloadedPluginsDeferred.await()
                val requiredPlugins = option.enabledPlugins.autoInstalled.mapNotNull { pluginInstallData ->
                    downloadedPlugins.firstOrNull { it.pluginId == pluginInstallData.enterpriseSetting.value }
                        ?.let {
                            EnterpriseRequiredPluginSetting(
                                pluginInstallData.enterpriseSetting,
                                pluginInstallData.version
                            )
                        }
                }
                val toolUpdates =
                    composeToolUpdates(vmOptionsChanges, disabledPluginsChangesResult, requiredPlugins)
                if (
                    toolUpdates.vmOptions.isNullOrEmpty() &&
                    toolUpdates.predefinedVmOptions.isNullOrEmpty() &&
                    toolUpdates.disabledPlugins.isNullOrEmpty() &&
                    toolUpdates.notDisabledPlugins.isNullOrEmpty() &&
                    toolUpdates.requiredPlugins.isNullOrEmpty()
                ) {
                    // Returns from this child only, so other channels keep running.
                    Logger.info("No forced TBE settings to reapply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                    return@launch
                }
                // The model is read again because the channel state may have changed while this
                // job was suspended on the downloads and calculations above.
                if (toolManager.model.value[channelId] is ChannelState.ConfigurationPending) {
                    Logger.info(
                        "Skip TBE forced settings reapplication since ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is already in the `ConfigurationPending` state"
                    )
                    return@launch
                }
                Logger.info("TBE forced settings will be reapplied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
                // Same step order as in reconfigure, minus the restriction notification step.
                val multistepToolConfigurator = EnterpriseMultistepToolConfigurator(
                    listOf(
                        enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                            option.vmOptions,
                            vmOptionsChanges
                        ),
                        enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                            option.disabledPlugins,
                            disabledPluginsChangesResult
                        ),
                        enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                            option.enabledPlugins,
                            downloadedPlugins
                        )
                    )
                )
                toolManager.reconfigureClosed(
                    channelId,
                    enterpriseToolTerminatorFactory.createToolTerminator(toolUpdates),
                    multistepToolConfigurator
                )
            }
        }
    }

    /**
     * Starts from an empty Update and copies in only the fields that have changes. Result variants
     * other than the matched ones leave the corresponding fields as constructed, and the callers'
     * emptiness checks treat those as no change.
     */
    private fun composeToolUpdates(
        vmOptionsChangesResult: EnterpriseVmOptionsChangesCalculator.Result,
        disabledPluginsResult: EnterpriseDisabledPluginsChangesCalculator.Result,
        downloadedPlugins: List<EnterpriseRequiredPluginSetting>
    ): EnterpriseToolUpdates.Update {
        var update = EnterpriseToolUpdates.Update()
        // A Changes result fills vmOptions, while ChangesInPredefinedOptions fills
        // predefinedVmOptions; each branch writes only its own field.
        if (vmOptionsChangesResult is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
            update = update.copy(vmOptions = vmOptionsChangesResult.vmOptions)
        }
        if (vmOptionsChangesResult is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
            update = update.copy(predefinedVmOptions = vmOptionsChangesResult.vmOptions)
        }
        // Disabled and not-disabled plugins are set together from the same result, so they always
        // come from one calculation.
        if (disabledPluginsResult is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
            update = update.copy(
                disabledPlugins = disabledPluginsResult.enterpriseDisabledPlugins,
                notDisabledPlugins = disabledPluginsResult.enterpriseNotDisabledPlugins
            )
        }
        // An empty list is not copied in, so requiredPlugins keeps its constructed value when
        // nothing matched a downloaded plugin.
        if (downloadedPlugins.isNotEmpty()) {
            update = update.copy(requiredPlugins = downloadedPlugins)
        }
        return update
    }
}
