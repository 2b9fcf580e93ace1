/*
 * Registers, as a lazily loaded Koin module, the singleton services and file paths used by the
 * enterprise features. Each binding builds its object on first request, with get() filling
 * constructor arguments by type or, for paths, by name qualifier. The named Path bindings chain:
 * enterpriseDirectory sits under the Toolbox data location, and the JSON file paths resolve inside
 * it, one of them feeding the fleet info editor.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

/**
 * Explicit type arguments matter here because they set the key each object is registered under,
 * which for several bindings is an interface or other type rather than the class being built.
 */
@Suppress("RemoveExplicitTypeArguments")
val lazyEnterpriseModule = lazyModule {
    single<EnterpriseToolConfigurationStepsFactory> {
        EnterpriseToolConfigurationStepsFactory(get(), get(), get(), get(), get())
    }
    single<EnterpriseToolsReconfigurator> {
        EnterpriseToolsReconfigurator(get(), get(), get(), get(), get(), get(), get())
    }
    single<EnterprisePluginSubscriptionsImporter> { EnterprisePluginSubscriptionsImporter(get(), get(), get()) }
    single<EnterpriseLicenseLimitStatusManager> { EnterpriseLicenseLimitStatusManager() }
    single<EnterpriseServerReachabilityChecker> { EnterpriseServerReachabilityCheckerImpl(get()) }
    single<EnterpriseFleetInfoFileEditor> { EnterpriseFleetInfoFileEditor(get(), get(named("fleetInfo"))) }
    // Anything requesting IntelliJPluginVerifier from this container receives the enterprise
    // verifier.
    single<IntelliJPluginVerifier> { EnterprisePluginVerifier(get(), get(), get()) }
    single<EnterpriseToolConfigurator> {
        EnterpriseToolConfigurator(get(), get(), get(), get(), get(), get(), get())
    }
    // The qualifier keeps this ToolReconfigurator apart from any unnamed one; the three cleanup
    // steps are built once, along with the singleton, and passed in the listed order.
    single<ToolReconfigurator>(named("cleanupToolReconfigurator")) {
        EnterpriseCleanupToolConfigurator(
            listOf<EnterpriseToolConfigurationStep>(
                EnterpriseDisabledPluginsCleanupStep(get()),
                EnterpriseRequiredPluginsCleanupStep(get(), get()),
                EnterpriseVmOptionsCleanupStep(get(), get())
            )
        )
    }
    // Dependencies are resolved each time a terminator is created, not when the factory is built
    single<EnterpriseToolTerminatorFactory> {
        object : EnterpriseToolTerminatorFactory {
            /**
             * Only updates comes from the caller; the other four constructor arguments are taken
             * from the container.
             */
            override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator =
                EnterpriseToolTerminator(get(), get(), get(), get(), updates)
        }
    }

    // For example, with a data location D, the fleet info file defined below resolves to
    // D/enterprise/info.json.
    single<Path>(named("enterpriseDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise") }
    single<Path>(named("autoInstalledTools")) {
        get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
    }
    single<Path>(named("toolboxSettings")) {
        get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
    }
    single<Path>(named("fleetInfo")) { get<Path>(named("enterpriseDirectory")).resolve("info.json") }
}
