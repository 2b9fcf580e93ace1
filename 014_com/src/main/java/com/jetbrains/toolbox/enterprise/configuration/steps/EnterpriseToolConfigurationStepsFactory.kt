/*
 * Builds each kind of enterprise configuration step by pairing the long-lived services given to
 * the constructor with the options or precomputed change results passed to each create method.
 * Every step is returned behind the EnterpriseToolConfigurationStep interface. The factory holds
 * nothing but these references, so its methods can be called in any order and any number of times.
 * Each call yields a new step.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import okio.FileSystem

internal class EnterpriseToolConfigurationStepsFactory(
    private val fileSystem: FileSystem,
    private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager,
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager
) {
    /**
     * This step takes only the notification, which may be null, and uses none of the factory's
     * services.
     */
    fun createRestrictionNotificationConfigurationStep(ideExpiration: ToolNotification?): EnterpriseToolConfigurationStep =
        EnterpriseRestrictionNotificationConfigurationStep(ideExpiration)

    /**
     * The changes result must be computed by the caller beforehand. It is passed through untouched
     * alongside the raw options.
     */
    fun createVmOptionsConfigurationStep(
        vmOptions: VmOptionsV2,
        vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result
    ): EnterpriseToolConfigurationStep =
        EnterpriseVmOptionsConfigurationStep(
            enterpriseVmOptionsManager,
            enterpriseConfigManager,
            vmOptions,
            vmOptionsChanges
        )

    /**
     * Only the IntelliJ disabled-plugins manager is shared with this step. The VM options and
     * config managers are not.
     */
    fun createDisabledPluginsConfigurationStep(
        disabledPlugins: DisabledPluginOptionsV2,
        disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result
    ): EnterpriseToolConfigurationStep =
        EnterpriseDisabledPluginsConfigurationStep(
            intelliJDisabledPluginsManager,
            disabledPlugins,
            disabledPluginsChanges
        )

    /**
     * The factory's file system is handed over so the step can delete downloaded plugin files when
     * installation fails.
     */
    fun createRequiredPluginsConfigurationStep(
        enabledPlugins: EnabledPluginOptionsV2,
        downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>
    ): EnterpriseToolConfigurationStep =
        EnterpriseRequiredPluginsConfigurationStep(
            fileSystem,
            enterpriseRequiredPluginsManager,
            enabledPlugins,
            downloadedPlugins
        )

    /**
     * The launch restriction manager comes per call rather than from the constructor. The step
     * lifts the CONFIGURING_BY_ENTERPRISE prohibition for channelId.
     */
    fun createConfigurationEndedStep(
        channelId: String,
        launchRestrictionManager: LaunchRestrictionManager
    ): EnterpriseToolConfigurationStep =
        EnterpriseInitialConfigurationEndedStep(
            channelId,
            launchRestrictionManager
        )
}
