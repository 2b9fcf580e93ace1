/*
 * Applies the enterprise machine configuration's per-tool options to a tool instance while it is
 * being configured. Toolbox itself and the JetBrains client are skipped. Every other tool needs a
 * loaded config, a config path, an enterprise account and an options entry for its exact app type
 * and build; if any of these is missing, the instance is returned unchanged. The tool's channel is
 * then tagged with an EnterpriseChannelExtension. Tools with the IntelliJ extension get four
 * steps, built from the required-plugin downloads and the VM options and disabled-plugins change
 * sets computed here, and run through EnterpriseMultistepToolConfigurator. Other tools get only
 * the IDE-expiration notification step.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
) : UniversalToolConfigurator {

    /**
     * Returns the same instance when nothing applies; otherwise returns whatever the multistep
     * configurator produces from the extension-tagged copy.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val toolId = toolInstance.tool.toolId
        if (toolId == WellKnownApplications.toolbox
            || toolId == WellKnownApplications.jetBrainsClient
        ) return toolInstance
        // The cast is to a nullable type, so a missing solid config arrives here as null and is
        // stopped by the check below.
        val config = enterpriseConfigManager.solidConfig.value as TbeMachineConfig?
        val configPath = enterpriseConfigManager.configPath
        // Only the first enterprise account is used; an empty account list gives null and ends
        // configuration.
        val enterpriseAccount = accountManager.enterprise.accounts.value.firstOrNull()
        if (config == null || configPath == null || enterpriseAccount == null) return toolInstance
        // The same key is used to request the options and to look them up in the response map, so
        // the lookup relies on AppTypeAndBuild equality.
        val appTypeAndBuild = AppTypeAndBuild(toolId, toolInstance.tool.buildNumber)
        val options = enterpriseToolOptionsProvider.getToolOptions(listOf(appTypeAndBuild))
        val option = options?.toolOptions?.get(appTypeAndBuild)
        // Reached when the provider returns null or has no entry for this key; the channel is left
        // untagged.
        if (option == null) {
            Logger.warn("Unable to apply TBE settings to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} due to null options")
            return toolInstance
        }
        Logger.info("The following TBE options=${options} are ready to be applied to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // The extension is added only when none is present, so configuring the same instance again
        // does not add a second EnterpriseChannelExtension.
        val channelWithExtension = if (toolInstance.channel.extensions.any { it is EnterpriseChannelExtension }) {
            toolInstance.channel
        } else {
            toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
        }
        val toolInstanceWithExtension = toolInstance.copy(channel = channelWithExtension)

        if (toolInstanceWithExtension.tool.intellijExtension != null) {
            // coroutineScope waits for both async children before returning; if one fails, the
            // other is cancelled and the exception reaches the caller.
            return coroutineScope {
                val requiredPluginsDeferred = async {
                    enterpriseRequiredPluginsManager.downloadPlugins(toolInstanceWithExtension, option.enabledPlugins)
                }
                val vmOptionsChangesDeferred = async {
                    enterpriseVmOptionsChangesCalculator.calculateChanges(
                        toolInstanceWithExtension,
                        option.vmOptions,
                        configPath
                    )
                }
                // The disabled-plugins diff runs on the current coroutine while the plugin
                // download and VM options diff proceed in parallel.
                val disabledPluginsChanges = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                    toolInstanceWithExtension,
                    option.disabledPlugins,
                    option.enabledPlugins
                )

                val vmOptionsChanges = vmOptionsChangesDeferred.await()
                val plugins = requiredPluginsDeferred.await()
                // Steps are passed in this order; each receives the configured option together
                // with the change or download result computed above.
                val steps = listOf(
                    enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(option.notifications.ideExpiration),
                    enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(option.vmOptions, vmOptionsChanges),
                    enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(option.disabledPlugins, disabledPluginsChanges),
                    enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(option.enabledPlugins, plugins)
                )
                EnterpriseMultistepToolConfigurator(steps).reconfigure(toolInstanceWithExtension)
            }
        } else {
            // Tools without the IntelliJ extension only get the expiration notification step
            val steps = listOf(
                enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(option.notifications.ideExpiration),
            )
            // The tagged copy is passed on here as well, so non-IntelliJ tools also carry the
            // enterprise extension after configuration.
            return EnterpriseMultistepToolConfigurator(steps).reconfigure(toolInstanceWithExtension)
        }
    }
}
