/*
 * Supplies Koin scope factory functions for the enterprise layer. Each one builds a single service
 * or file path and resolves its collaborators from the receiving Scope with get(), some chosen by
 * string qualifiers such as general, fleetInfo and enterpriseDirectory. The path functions form a
 * chain: one resolves the enterprise folder under the Toolbox data location, and the rest look up
 * a Path bound as enterpriseDirectory and append a file name. That binding must therefore be
 * resolvable before any file path is requested. Several functions declare an interface return type
 * so the result is bound under that interface, not the concrete class.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.FeedProvider
import okio.Path
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Shared qualifier, so a lookup picks the binding registered as general instead of an unqualified
 * one of the same type.
 */
private val general: StringQualifier = named("general")

/**
 * Only the second argument is resolved through the general qualifier; the first is taken from the
 * default, unqualified binding.
 */
private fun Scope.createEnterprisePluginSubscriptionsImporter() =
    EnterprisePluginSubscriptionsImporter(get(), get(general), get<EnterpriseConfigManager>())

private fun Scope.createEnterpriseLicenseLimitStatusManager() =
    EnterpriseLicenseLimitStatusManager()

private fun Scope.createEnterpriseServerReachabilityChecker(): EnterpriseServerReachabilityChecker =
    EnterpriseServerReachabilityCheckerImpl(get())

private fun Scope.createEnterpriseBlockingLoginChecker(): EnterpriseBlockingLoginChecker =
    EnterpriseBlockingLoginCheckerImpl(get())

/**
 * The second argument must be bound under fleetInfo, or resolution fails when this runs.
 */
private fun Scope.createEnterpriseFleetInfoFileEditor() =
    EnterpriseFleetInfoFileEditor(get(), get(named("fleetInfo")))

/**
 * Returned as IntelliJPluginVerifier so the enterprise verifier is injected wherever that
 * interface is requested.
 */
private fun Scope.createEnterprisePluginVerifier(): IntelliJPluginVerifier =
    EnterprisePluginVerifier(get(), get<FeedProvider>(), get<EnterpriseConfigManager>())

private fun Scope.createEnterpriseIntelliJToolLoadedPluginsClient() =
    EnterpriseIntelliJToolLoadedPluginsClient(
        get<IntelliJLocalAddressInfoProvider>(),
        get(),
        get()
    )

private fun Scope.createEnterprisePluginETagFetcher() =
    EnterprisePluginETagFetcher(get())

private fun Scope.createHttpUtilsConnector()= HttpUtilsConnector(get())

/**
 * The enterprise factory wraps the general CacheManagerFactory resolved from the same scope.
 */
private fun Scope.createEnterpriseCacheManagerFactory(): EnterpriseCacheManagerFactory = EnterpriseCacheManagerFactoryImpl(get<CacheManagerFactory>())

private fun Scope.createIDESMetrics() = IDESMetricsImpl(get(), get(), get())

// Dependencies are resolved from the scope each time a terminator is created.
private fun Scope.createEnterpriseToolTerminatorFactory(): EnterpriseToolTerminatorFactory = object : EnterpriseToolTerminatorFactory {
    // get() here uses the enclosing Scope captured by the object, so each call resolves the four
    // dependencies again and pairs them with the given updates.
    override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator {
        return EnterpriseToolTerminator(
            get<EnterpriseIntelliJToolRestarter>(),
            get(),
            get(),
            get(),
            updates
        )
    }
}

private fun Scope.createToolboxEnterpriseDirectory(): Path {
    // For example, a data location of /data gives /data/enterprise.
    return get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")
}

private fun Scope.createAutoInstalledToolsFile(): Path {
    // If enterpriseDirectory resolves to D, this gives D/auto-installed-tools.json; the sibling
    // functions below follow the same pattern.
    return get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")
}

private fun Scope.createFeedFilterFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json")
}

private fun Scope.createToolboxSettingsFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")
}

private fun Scope.createInfoFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("info.json")
}

private fun Scope.createServicesFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("services.json")
}

@Suppress("SpellCheckingInspection")
private fun Scope.createVscodeSettingsFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("vscodeSettings.json")
}

@Suppress("SpellCheckingInspection")
private fun Scope.createAutoInstalledExtensionsFile(): Path {
    return get<Path>(named("enterpriseDirectory")).resolve("auto-installed-extensions.json")
}

private fun Scope.createEnterpriseAuthServiceHandler(): EnterpriseAuthServiceHandler {
    return EnterpriseAuthServiceHandler(get(), get<EnterpriseIntelliJAuthManager>())
}
