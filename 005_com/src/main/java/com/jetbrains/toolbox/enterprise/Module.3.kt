/*
 * Builds a Koin module that wires the enterprise configuration, plugin, VM-options and
 * settings-reset services. Each definition is a lazy singleton whose constructor arguments come
 * from get(), resolved by type when the instance is first requested, so the order of declarations
 * here does not matter. Plugin, receipt and channel workspaces are picked out by named qualifiers,
 * and two registrations fall back to a class-based qualifier when none is given.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

// Registers every enterprise service as a singleton under the given qualifier.
fun enterpriseModule(qualifier: Qualifier? = null): Module = module {
    // pluginsUpdater is passed as null explicitly rather than resolved from the container; the
    // same holds for the disabled-plugins calculator below.
    single(qualifier) { EnterpriseToolInstanceUpdater(get(), get(toolPluginsWorkspaceQualifier), pluginsUpdater = null) }

    single(qualifier) { EnterpriseVmOptionsChangesCalculator(get()) }

    single(qualifier) { EnterpriseDisabledPluginsChangesCalculator(get(), get(toolPluginsWorkspaceQualifier), pluginsUpdater = null) }

    single(qualifier) { EnterprisePluginETagProvider(get(), get(toolPluginsWorkspaceQualifier), get()) }

    // Three of the seven arguments are workspaces told apart only by their qualifiers; the rest
    // resolve by type.
    single(qualifier) { EnterprisePluginInstaller(get(), get(toolPluginsWorkspaceQualifier), get(toolReceiptsWorkspaceQualifier), get(toolChannelsWorkspaceQualifier), get(), get(), get()) }

    single(qualifier) { EnterpriseToolConfigurationStepsFactory(get(), get()) }

    single(qualifier) { EnterpriseVmOptionsManager(get(), get()) }

    single(qualifier) { EnterprisePluginsBatchLoader() }

    single(qualifier) { EnterprisePluginSubscriptionsPathResolver(get(), get()) }

    single(qualifier) { EnterprisePluginChannelDetector(get()) }

    single(qualifier) { EnterpriseRequiredPluginsManager(get()) }

    single(qualifier) { EnterpriseToolsReconfigurator(get(), get(), get(), get(), get()) }

    single(qualifier) { EnterpriseToolConfigurator(get()) }

    // A second, separate EnterpriseToolConfigurator instance exposed as ToolConfigurator; with
    // qualifier null its key becomes a TypeQualifier of the concrete class, e.g. after
    // enterpriseModule() it is reached via
    // get<ToolConfigurator>(TypeQualifier(EnterpriseToolConfigurator::class)).
    single<ToolConfigurator>(qualifier ?: TypeQualifier(EnterpriseToolConfigurator::class)) { EnterpriseToolConfigurator(get()) }

    // bind adds ToolReconfigurator as a secondary type, so lookups of either type under the same
    // qualifier share one instance.
    single(qualifier) { EnterpriseCleanupToolConfigurator(get(), get(), get()) } bind ToolReconfigurator::class

    single<ResetToolSettingsHandler>(qualifier ?: TypeQualifier(EnterpriseResetSettingsHandler::class)) { EnterpriseResetSettingsHandler(get()) }
}
