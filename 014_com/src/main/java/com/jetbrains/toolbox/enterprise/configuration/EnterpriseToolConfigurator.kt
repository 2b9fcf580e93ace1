/*
 * Applies enterprise-managed settings to an installed tool instance and returns the reconfigured
 * instance. configure blocks launching while the work runs, but only when the installation
 * directory maps to a known channel. configureInternal then reads the enterprise config, the first
 * enterprise account and the options for this tool's build, and tags the channel with an
 * EnterpriseChannelExtension. For instances with an IntelliJ extension, plugin downloads and VM
 * option changes run concurrently while disabled-plugin changes are computed on the calling
 * coroutine. All of these results feed four steps, given in a fixed order to an
 * EnterpriseMultistepToolConfigurator; other instances get only the restriction-notification step.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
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
import com.jetbrains.toolbox.tools.LaunchRestrictionManager.LaunchProhibitionReason
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

/**
 * Every collaborator is a constructor val and the class holds no mutable state, so each configure
 * call depends only on the passed instance and the current config and account values.
 */
class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val idesMetrics: IDESMetrics,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
) : UniversalToolConfigurator() {

    // While a known channel is being configured, launching it is prohibited
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance =
        toolManagerProvider.toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)?.let { channelId ->
            launchRestrictionManager.prohibitLaunch(channelId, LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
            // The finally block lifts the prohibition even when configureInternal throws or the
            // coroutine is cancelled, so a failed run does not leave the channel blocked.
            try {
                configureInternal(toolInstance)
            } finally {
                launchRestrictionManager.allowLaunch(channelId, LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
            }
        } ?: configureInternal(toolInstance)

    /**
     * Each early exit returns the very same instance it received. The exits are an excluded app
     * type, no enterprise config, no enterprise account, and null options. A modified copy is
     * built only after all four checks pass.
     */
    private suspend fun configureInternal(toolInstance: ToolInstance): ToolInstance {
        val toolAppType = toolInstance.tool.toolId
        if (toolAppType in WellKnownApplications.nonConfigurableByEnterprise)
            return toolInstance

        // Uses the current config and account values at call time; nothing here waits for them to
        // become available.
        val enterpriseConfig = enterpriseConfigManager.config.value ?: return toolInstance
        val enterpriseAccount = accountManager.enterprise.accounts.value.firstOrNull() ?: return toolInstance

        val appTypeAndBuild = AppTypeAndBuild(toolAppType, toolInstance.tool.buildNumber)
        // Options are requested for a single app type and build pair, and that same pair is the
        // key used below to pick this tool's entry.
        val options = enterpriseToolOptionsProvider.getToolOptions(listOf(appTypeAndBuild))
        if (options == null) {
            Logger.warn("Unable to apply TBE settings to ${toolInstance.displayNameWithVersion()} due to null options")
            return toolInstance
        }

        // A missing entry for this build does not abort like the null-options case. It falls back
        // to a ToolV2 holding only app type and build, so configuration continues with whatever
        // that ToolV2 carries by default.
        val toolSettings = options.toolOptions.get(appTypeAndBuild) ?: ToolV2(
            appTypeAndBuild.appType,
            appTypeAndBuild.build,
        )

        // The info log gets the trimmed description; the untrimmed one is built only inside the
        // lazy debug lambda.
        Logger.info(
            "The following TBE options=${toolSettings.buildDescription()} are ready to be applied to ${toolInstance.displayNameWithVersion()}"
        )
        Logger.debug {
            "Options without trimming ${toolSettings.buildDescription(trimValues = false)}"
        }

        // The extension is appended only when none of that type is present, so configuring the
        // same instance again does not add duplicate EnterpriseChannelExtensions.
        val enterpriseToolInstance = toolInstance.copy(
            channel = if (toolInstance.channel.extensions.any { it is EnterpriseChannelExtension }) {
                toolInstance.channel
            } else {
                toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions + EnterpriseChannelExtension()
                )
            }
        )

        // The check is made on the enterprise copy, and only instances with an IntelliJ extension
        // get the VM option and plugin steps.
        if (enterpriseToolInstance.intellijExtension != null) {
            return idesMetrics.measureDuration("enterprise_reconfigure") {
                // coroutineScope does not return until both async children finish, and a failure
                // in one cancels the other. The measured enterprise_reconfigure duration therefore
                // covers downloads, change calculations and the final reconfigure.
                coroutineScope {
                    // Plugin downloads and VM options changes are computed concurrently
                    val loadingPlugins = async {
                        idesMetrics.measureDuration("download_plugins") {
                            enterpriseRequiredPluginsManager.downloadPlugins(
                                toolInstance = enterpriseToolInstance,
                                plugins = toolSettings.enabledPlugins,
                                loadedPlugins = LoadedPlugins.Unknown
                            )
                        }
                    }

                    val calculatingVmOptionsChanges = async {
                        enterpriseVmOptionsChangesCalculator.calculateChanges(
                            enterpriseToolInstance,
                            toolSettings.vmOptions,
                            enterpriseConfig.configPath,
                        )
                    }

                    // Runs on the current coroutine while both async jobs proceed. It is given
                    // both the disabled and the enabled plugin lists from the same settings.
                    val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                        toolInstance = enterpriseToolInstance,
                        newDisabledPlugins = toolSettings.disabledPlugins,
                        newEnabledPlugins = toolSettings.enabledPlugins,
                        loadedPlugins = LoadedPlugins.Unknown,
                    )

                    // Both awaits come after the disabled-plugin calculation so the three
                    // computations overlap. An exception thrown in either child is rethrown here.
                    val vmOptionsChanges = calculatingVmOptionsChanges.await()
                    val plugins = loadingPlugins.await()

                    // The steps are listed as restriction notification, VM options, disabled
                    // plugins, then required plugins. Each step is created from the same
                    // toolSettings that produced its precomputed changes.
                    EnterpriseMultistepToolConfigurator(
                        listOf(
                            enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                                ideExpiration = toolSettings.notifications.ideExpiration,
                            ),

                            enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                                enterpriseToolOptions = toolSettings.vmOptions,
                                vmOptionsChanges = vmOptionsChanges
                            ),

                            enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                                enterpriseToolOptions = toolSettings.disabledPlugins,
                                disabledPluginsChanges = disabledPluginsChanges
                            ),

                            enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                                enterpriseToolOptions = toolSettings.enabledPlugins,
                                plugins = plugins
                            ),
                        )
                    ).reconfigure(enterpriseToolInstance)
                }
            }
        }
        else return EnterpriseMultistepToolConfigurator(
            listOf(
                enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                    ideExpiration = toolSettings.notifications.ideExpiration,
                ),
            )
        ).reconfigure(enterpriseToolInstance)
    }
}
