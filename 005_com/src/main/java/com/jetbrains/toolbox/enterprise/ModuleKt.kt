/*
 * Builds the Koin dependency graph for the enterprise features. The public enterpriseModule
 * registers shared services directly and pulls in the other modules: an extension-registrar
 * binding, a per-tool-instance module built once for the frontend qualifier and once for
 * vscodeToolInstanceId, the vscode modules, a lazy module and an eager one. Per-instance
 * definitions resolve their own instance-specific dependencies with the same qualifier. So each
 * tool instance gets its own updater, calculators, plugin installer and VM options manager, while
 * unqualified services are shared by all instances.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
    // The type qualifier keeps this binding apart from any other ExtensionRegistrar definitions,
    // and being a factory it yields a new registrar on each resolve.
    factory<ExtensionRegistrar>(TypeQualifier(EnterpriseExtensionRegistrar::class)) { EnterpriseExtensionRegistrar() }
}

private val general = named("general")

/**
 * Serves both as the qualifier for one enterpriseModule instance and as the test that picks that
 * instance's plugin installers.
 */
private val frontend = named("frontend")

// Definitions bound to a single tool instance, registered under that instance's qualifier.
private fun enterpriseModule(toolInstanceId: Qualifier) = module {
    // Every definition here carries the toolInstanceId qualifier, so calling this function with
    // two different qualifiers registers two independent sets without clashing.
    single(toolInstanceId) { EnterpriseToolInstanceUpdater(get(toolInstanceId)) }
    single(toolInstanceId) {
        EnterpriseVmOptionsChangesCalculator(get(), get(), get(), get(toolInstanceId), get(toolInstanceId))
    }
    single(toolInstanceId) {
        // getAll gathers every bound ToolDisabledPluginsManager, not just one tied to this
        // instance.
        EnterpriseDisabledPluginsChangesCalculator(getAll<ToolDisabledPluginsManager>(), get(toolInstanceId))
    }
    single(toolInstanceId) { EnterprisePluginETagProvider(get(), get(toolInstanceId), get(toolInstanceId)) }
    single(toolInstanceId) {
        // The frontend instance gets only the frontend-qualified installer. Any other qualifier,
        // such as vscodeToolInstanceId, gets the unqualified default installer plus the one named
        // "vscode".
        val installers = if (toolInstanceId == frontend) {
            listOf(get<ToolPluginInstaller>(frontend))
        } else {
            listOf(get<ToolPluginInstaller>(), get<ToolPluginInstaller>(named("vscode")))
        }
        EnterprisePluginInstaller(
            pluginInstallers = installers,
            enterpriseNotificationManager = get(),
            toolModifier = get(toolInstanceId),
        )
    }
    single(toolInstanceId) {
        // Mixes shared dependencies (file system, config, required plugins, vscode configurator)
        // with this instance's VM options manager and updater.
        EnterpriseToolConfigurationStepsFactory(
            fileSystem = get(),
            disabledPluginsManager = getAll(),
            vmOptionsManager = get(toolInstanceId),
            configManager = get(),
            enterpriseRequiredPluginsManager = get(),
            enterpriseToolUpdater = get(toolInstanceId),
            vsCodeConfigurator = get(),
        )
    }
    single(toolInstanceId) { EnterpriseVmOptionsManager(get(), get(), get(toolInstanceId), get(toolInstanceId)) }
}

private val lazyEnterpriseModule = module {
    // Definitions in this module are built only on first resolve. factory entries produce a new
    // object on every resolve.
    singleOf(::EnterprisePredefinedVmOptionsProvider)
    factory { EnterpriseExternalChangesTracker(get(), get(), get()) }
    singleOf(::EnterpriseRequiredPluginsManager)
    singleOf(::EnterpriseConfigManager)
    dataStore("enterprise_config_serializer", serializeDefaultsForEnterpriseConfig, ::EnterpriseConfig)
    singleOf(::EnterpriseConfigFileProvider)
    factoryOf(::EnterpriseConfigFileWatchService)
    factoryOf(::FilesInEnterpriseDirectoryToWatchProvider)
    // EnterpriseToolsService is declared in the public module, and it is resolved only when this
    // singleton is first created.
    single { EnterpriseChannelExtensionModifier(get<EnterpriseToolsService>().toolDescriptions) }
    factoryOf(::EnterpriseFileWritingExceptionHandler)
    // bind makes requests for ProductExtensionsCacheWriter return this same singleton.
    singleOf(::EnterpriseExtensionsCacheWriter) bind ProductExtensionsCacheWriter::class
    singleOf(::ProfileUtil)
    singleOf(::ProductUtil)
    singleOf(::VmOptionsUtil)
    singleOf(::ProductIdeProvider)
    // The resolver is taken from the context's tool instance paths rather than built here.
    single<IntellijDirectoriesPathResolver> { get<ContextLocalToolInstancePaths>().directoriesPathResolver }
    factoryOf(::EnterpriseLicensesInitService)
    factoryOf(::VSCodePluginInstaller)
    factoryOf(::VSCodeConfigurator)
    factoryOf(::VSCodeFoldersProvider)
}

/**
 * createdAtStart makes Koin build these two singletons, and through them their dependencies, as
 * soon as the application starts.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {
    single { EnterpriseLoginService(get(), get(), get(), get()) }
    single { EnterpriseExtensionsHandler(get(), get()) }
}

val enterpriseModule = module {
    single { EnterpriseToolsService(get(), get()) }
    single { EnterpriseVersionsService(get(), get(), get(), get()) }
    single {
        EnterpriseConfigFetcher(
            repository = get(),
            errorReporter = get(),
            versionService = get(),
            fileSystem = get(),
            enterpriseLoginService = get(),
            closeAppNotificationManager = get(),
        )
    }

    includes(enterpriseSerializersModule, enterpriseModule(frontend))

    // The vscode tool instance gets its own per-instance set, which falls into the non-frontend
    // installer branch.
    includes(
        vscodeFrontendModule, enterpriseModule(vscodeToolInstanceId), vscodeBackendModule, vscodeFrontendPluginsModule,
        vscodeBackendPluginsModule,
    )

    includes(lazyEnterpriseModule, eagerEnterpriseModule)
}
