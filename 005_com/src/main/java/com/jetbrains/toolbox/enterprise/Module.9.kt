/*
 * Assembles the enterprise Koin module by combining a lazily built module with one whose
 * singletons are created when Koin starts. The two named qualifiers select between two bindings of
 * the same type for the general and frontend variants.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Passed to get() to pick one of two same-typed bindings, such as the two
 * EnterpriseCleanupToolConfigurator instances.
 */
private val general = named("general")

private val frontend = named("frontend")

/**
 * Its declarations come from lazyEnterpriseModuleDeclaration, and its singletons are built on
 * first request.
 */
private val lazyEnterpriseModule = module {
    lazyEnterpriseModuleDeclaration(this)
}

// Enterprise singletons that are created eagerly when Koin starts.
private val eagerEnterpriseModule = module(createdAtStart = true) {
    // getAll() gathers every registered binding of the requested type into the list, while the
    // qualified get() calls split general and frontend variants.
    single {
        EnterpriseOnAuthStateChangeSetup(
            applicationsRefresher = get(),
            enterpriseFeatureManager = get(),
            enterpriseAccountProvider = get(),
            enterpriseToolTerminatorFactory = get(),
            toolManager = get(),
            cleanupConfigurator = get<EnterpriseCleanupToolConfigurator>(general),
            cleanupFrontendConfigurator = get<EnterpriseCleanupToolConfigurator>(frontend),
            channelExtensionModifier = get(general),
            channelExtensionFrontendModifier = get(frontend),
            toolboxSettingsManager = get(),
            cacheManagers = getAll(),
            enterprisePluginSubscriptionsCleaner = get(),
            enterpriseLicenseLimitStatusManager = get(),
            toolboxVersionUpdateDialogPresenter = get(),
            storageManager = get(),
            authChangeCoroutineScope = get(),
        )
    }

    single {
        EnterpriseSettingsController(
            accountManager = get(),
            intervalsProvider = get(),
            settingsCheckers = getAll(),
            settingsRefresher = get(),
            authChangeCoroutineScope = get(),
        )
    }

    single {
        EnterpriseFleetInfoFileManager(
            enterpriseFeatureManager = get(),
            fileEditor = get(),
            executablePathProvider = get(),
            authChangeCoroutineScope = get(),
        )
    }
}

/**
 * Because eager singletons resolve their dependencies at start, every binding they request must be
 * registered by then, or starting Koin fails.
 */
val enterpriseModule = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
}
