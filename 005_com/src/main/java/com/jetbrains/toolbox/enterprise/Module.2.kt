/*
 * Builds a Koin module that wires enterprise configuration for one tool kind, keyed by the
 * qualifier passed in. A qualified EnterpriseToolConfigurator singleton is built from both
 * unqualified dependencies and ones registered under the same qualifier. The toolConfigurator hook
 * and the reset handler both reuse that singleton instead of creating new instances. A separate
 * qualified EnterpriseCleanupToolConfigurator holds three cleanup steps built inline. The singles
 * are created on first request, so each qualified get needs a matching definition under this
 * qualifier in the loaded modules, or creation fails at that point.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.platform.koin.resetToolSettingsHandler
import com.jetbrains.toolbox.platform.koin.toolConfigurator
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import okio.FileSystem
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.module

// Tool-specific definitions are registered and resolved under the given qualifier.
fun enterpriseModule(qualifier: Qualifier) = module {

    // The account manager, config manager, options provider, launch restriction manager, tool
    // manager provider and metrics are resolved without a qualifier. The steps factory,
    // required-plugins manager, both changes calculators and the channel modifier must be
    // registered under this module's qualifier.
    single(qualifier) {
        EnterpriseToolConfigurator(
            get<AccountManager>(),
            get<EnterpriseConfigManager>(),
            get<EnterpriseToolOptionsProvider>(),
            get<EnterpriseToolConfigurationStepsFactory>(qualifier),
            get<EnterpriseRequiredPluginsManager>(qualifier),
            get<EnterpriseVmOptionsChangesCalculator>(qualifier),
            get<EnterpriseDisabledPluginsChangesCalculator>(qualifier),
            get<LaunchRestrictionManager>(),
            get<ToolManagerProvider>(),
            get<EnterpriseChannelExtensionModifier>(qualifier),
            get<IDESMetrics>(),
        )
    }

    // Looks up the qualified singleton above instead of building a second configurator, so callers
    // reaching it through this hook and through the qualified lookup share one object.
    toolConfigurator {
        get<EnterpriseToolConfigurator>(qualifier)
    }

    // The steps are built inline and not registered in Koin, so this configurator is their only
    // holder. The list fixes their order: disabled plugins, required plugins, then VM options. The
    // updater, channel modifier, directories path resolver and VmOptionsUtil are resolved under
    // the qualifier. The disabled-plugins manager, FileSystem, VmOptionsManager and predefined VM
    // options provider are resolved without one.
    single(qualifier) {
        EnterpriseCleanupToolConfigurator(
            cleanupSteps = listOf<EnterpriseToolConfigurationStep>(
                EnterpriseDisabledPluginsCleanupStep(
                    disabledPluginsManager = get<ToolDisabledPluginsManager>(),
                    enterpriseToolInstanceUpdater = get<EnterpriseToolInstanceUpdater>(qualifier),
                    enterpriseChannelExtensionModifier = get<EnterpriseChannelExtensionModifier>(qualifier),
                ),
                EnterpriseRequiredPluginsCleanupStep(
                    fileSystem = get<FileSystem>(),
                    enterpriseToolInstanceUpdater = get<EnterpriseToolInstanceUpdater>(qualifier),
                    enterpriseChannelExtensionModifier = get<EnterpriseChannelExtensionModifier>(qualifier),
                    directoriesPathResolver = get<IntellijDirectoriesPathResolver>(qualifier),
                ),
                EnterpriseVmOptionsCleanupStep(
                    vmOptionsManager = get<VmOptionsManager>(),
                    enterpriseToolInstanceUpdater = get<EnterpriseToolInstanceUpdater>(qualifier),
                    enterprisePredefinedVmOptionsProvider = get<EnterprisePredefinedVmOptionsProvider>(),
                    enterpriseChannelExtensionModifier = get<EnterpriseChannelExtensionModifier>(qualifier),
                    vmOptionsUtil = get<VmOptionsUtil>(qualifier),
                ),
            ),
            enterpriseChannelExtensionModifier = get<EnterpriseChannelExtensionModifier>(qualifier),
        )
    }

    // Gets the same qualified EnterpriseToolConfigurator singleton as the hook above. The
    // disabled-plugins manager and subscriptions cleaner are resolved without a qualifier, and the
    // channel modifier under it.
    resetToolSettingsHandler {
        EnterpriseResetSettingsHandler(
            get<EnterpriseDisabledPluginsManager>(),
            get<EnterpriseToolConfigurator>(qualifier),
            get<EnterprisePluginSubscriptionsCleaner>(),
            get<EnterpriseChannelExtensionModifier>(qualifier),
        )
    }
}
