/*
 * Registers the enterprise services as Koin singletons in a module that loads lazily. Each
 * `single` builds one shared instance the first time it is requested. Its `get()` calls fill
 * constructor arguments by type at that moment, so the order of definitions in this block does not
 * matter. Three named Path definitions form a chain: an enterprise directory under the Toolbox
 * data location, then two JSON files inside it, which EnterpriseConfigManager receives by name.
 * WellKnownPaths is resolved from outside this module.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseCleanupConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

// Koin definitions for the enterprise features, loaded lazily.
internal val lazyEnterpriseModule = lazyModule {
        // EnterpriseConfigManager takes its FileSystem from this binding through `get()`, so its
        // file reads and writes go to the real platform filesystem.
        single { FileSystem.SYSTEM }

        // The two file paths are looked up by qualifier because every Path here shares one type. A
        // plain type lookup could not choose between them.
        single<EnterpriseConfigManager> {
            EnterpriseConfigManager(
                autoInstalledToolsFile = get(named("autoInstalledToolsFile")),
                toolboxSettingsFile = get(named("toolboxSettingsFile")),
                fileSystem = get(),
            )
        }

        single<EnterpriseVmOptionsManager> { EnterpriseVmOptionsManager() }

        single<EnterpriseVmOptionsChangesCalculator> { EnterpriseVmOptionsChangesCalculator() }

        single<EnterpriseDisabledPluginsManager> { EnterpriseDisabledPluginsManager() }

        single<EnterpriseDisabledPluginsChangesCalculator> { EnterpriseDisabledPluginsChangesCalculator() }

        single { EnterpriseToolOptionsProvider() }

        single<EnterpriseRequiredPluginsManager> { EnterpriseRequiredPluginsManager() }

        single<EnterprisePluginSubscriptionsPathResolver> { EnterprisePluginSubscriptionsPathResolver() }

        single { ContinueClassicToolInstallDelegate(get()) }

        single { EnterpriseInvitationManager() }

        single { EnterpriseCwmManager(get(), get(), get()) }

        single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }

        single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get(), get()) }

        single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }

        // Its five arguments are resolved by type when the factory is first requested, not when
        // the module loads.
        single<EnterpriseToolConfigurationStepsFactory> {
            EnterpriseToolConfigurationStepsFactory(get(), get(), get(), get(), get())
        }

        single { EnterpriseToolsReconfigurator(get(), get(), get(), get(), get(), get(), get()) }

        single<EnterprisePluginSubscriptionsImporter> { EnterprisePluginSubscriptionsImporter(get(), get(), get()) }

        single<EnterpriseLicenseLimitStatusManager> { EnterpriseLicenseLimitStatusManager() }

        single<EnterpriseToolConfigurator> {
            EnterpriseToolConfigurator(get(), get(), get(), get(), get(), get(), get())
        }

        // Only the ToolReconfigurator interface is bound here, to a pipeline with a single cleanup
        // step. EnterpriseToolsReconfigurator above is registered only under its own class, so a
        // request for ToolReconfigurator returns this instance.
        single<ToolReconfigurator> {
            EnterpriseMultistepToolConfigurator(listOf(EnterpriseCleanupConfigurationStep(get())))
        }

        // The factory itself is shared, but every `createToolTerminator` call builds a new
        // terminator. Its four `get()` arguments are resolved at call time, while `updates` comes
        // from the caller each time.
        single<EnterpriseToolTerminatorFactory> {
            object : EnterpriseToolTerminatorFactory {
                override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator =
                    EnterpriseToolTerminator(get(), get(), get(), get(), updates)
            }
        }

        // For example, a toolboxDataLocation of /data/Toolbox gives /data/Toolbox/enterprise. The
        // two definitions below then give /data/Toolbox/enterprise/auto-installed-tools.json and
        // /data/Toolbox/enterprise/toolbox-settings.json.
        single(named("enterpriseDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise") }

        // This lookup depends on the "enterpriseDirectory" qualifier above. Renaming either
        // qualifier makes resolution fail at first use, not at load.
        single(named("autoInstalledToolsFile")) {
            get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
        }

        single(named("toolboxSettingsFile")) {
            get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
        }
    }
