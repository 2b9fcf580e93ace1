/*
 * Applies enterprise (TBE) options fetched for a tool's app type and build to an installed tool
 * instance. configure returns the instance unchanged for the toolbox and jetBrainsClient apps, and
 * when there is no enterprise config, no enterprise account or no options response. Otherwise it
 * adds an EnterpriseChannelExtension to the channel. For tools with an IntelliJ extension it
 * downloads required plugins and computes VM option and disabled-plugin changes, the first two
 * concurrently. These results feed steps from the steps factory, which
 * EnterpriseMultistepToolConfigurator runs against the enriched instance to produce the returned
 * one.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.ToolV2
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

internal class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
) : UniversalToolConfigurator() {

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // These two well-known applications are never reconfigured and come back as the same
        // instance.
        if (toolInstance.tool.toolId == WellKnownApplications.toolbox || toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            return toolInstance
        }

        // A null config value means there are no enterprise settings to apply, so the instance is
        // returned as is. The config is also needed later for its configPath.
        val config = enterpriseConfigManager.config.value ?: return toolInstance

        // Only configure tools when an enterprise account is present
        accountManager.enterprise.accounts.value.firstOrNull() ?: return toolInstance

        // The same request object is the lookup key into the response map below, so it must be
        // built once and reused.
        val toolRequest = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber, null)
        val rawToolOptions = enterpriseToolOptionsProvider.getToolOptions(listOf(toolRequest))
        // A null result means the options could not be obtained. This is only logged, so
        // configuration proceeds without enterprise settings rather than failing.
        if (rawToolOptions == null) {
            Logger.warn("Unable to apply TBE settings to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} due to null options")
            return toolInstance
        }

        // A tool missing from the response gets a ToolV2 built from just its app type and build,
        // so the restriction step below still runs, with default options.
        val toolOptions = rawToolOptions.toolOptions[toolRequest] ?: ToolV2(toolRequest.appType, toolRequest.build)
        Logger.info("The following TBE options=${toolOptions.buildDescription()} are ready to be applied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        // The lambda form means the untrimmed description is only built when debug logging is
        // enabled.
        Logger.debug { "Options without trimming ${toolOptions.buildDescription(false)}" }

        // The extension is added only when none is present, so configuring the same instance
        // repeatedly never stacks duplicate extensions.
        val enrichedToolInstance = if (toolInstance.channel.extensions.filterIsInstance<EnterpriseChannelExtension>()
                .isEmpty()
        ) {
            toolInstance.copy(
                channel = toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions + EnterpriseChannelExtension()
                )
            )
        } else {
            toolInstance
        }

        if (enrichedToolInstance.tool.intellijExtension != null) {
            // Inside coroutineScope, a failure in either async block cancels the other and the
            // exception propagates out of configure.
            return coroutineScope {
                val loadingPlugins = async {
                    enterpriseRequiredPluginsManager.downloadPlugins(
                        enrichedToolInstance,
                        toolOptions.enabledPlugins
                    )
                }
                val calculatingVmOptionsChanges = async {
                    enterpriseVmOptionsChangesCalculator.calculateChanges(
                        enrichedToolInstance,
                        toolOptions.vmOptions,
                        config.configPath
                    )
                }

                // This calculation runs on the current coroutine while the plugin download and VM
                // option calculation proceed in parallel.
                val calculateDisabledPluginsChanges =
                    enterpriseDisabledPluginsChangesCalculator.calculateChanges(
                        enrichedToolInstance,
                        toolOptions.disabledPlugins,
                        toolOptions.enabledPlugins,
                    )
                // Both deferred results must be available before the steps can be built. Awaiting
                // in this order does not change the outcome, only which failure surfaces first.
                val vmOptionsChanges = calculatingVmOptionsChanges.await()
                val plugins = loadingPlugins.await()

                // Steps are listed in the order restriction notification, VM options, disabled
                // plugins, required plugins. Each step pairs the requested options with the
                // changes or downloads computed above.
                EnterpriseMultistepToolConfigurator(
                    listOf(
                        enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                            toolOptions.notifications.ideExpiration
                        ),
                        enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                            toolOptions.vmOptions,
                            vmOptionsChanges
                        ),
                        enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                            toolOptions.disabledPlugins,
                            calculateDisabledPluginsChanges
                        ),
                        enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                            toolOptions.enabledPlugins,
                            plugins
                        )
                    )
                ).reconfigure(enrichedToolInstance)
            }
        } else {
            // Tools without an IntelliJ extension have no plugins or VM options to manage here, so
            // only the restriction notification step is applied.
            return EnterpriseMultistepToolConfigurator(
                listOf(
                    enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                        toolOptions.notifications.ideExpiration
                    )
                )
            ).reconfigure(enrichedToolInstance)
        }
    }
}
