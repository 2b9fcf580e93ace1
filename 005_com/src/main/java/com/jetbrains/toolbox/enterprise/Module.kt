/*
 * Builds enterprise plugin and tool configuration services as Koin scope factories. Each factory
 * resolves its constructor arguments by position, with the type of each get() call inferred from
 * the constructor parameter it fills. None of the factories reads its parameters argument.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin definitions for the plugin batch loader, the plugin subscriptions path
// resolver, the plugin channel detector, the required plugins manager and the
// tools reconfigurator. Each resolves its dependencies from the Koin scope,
// using the module qualifier for the enterprise-specific ones.
private fun Scope.createPluginsBatchLoader(
    qualifier: Qualifier,
    parameters: ParametersHolder
): EnterprisePluginsBatchLoader = EnterprisePluginsBatchLoader(
    get(),
    get(),
    get<EnterprisePluginETagProvider>(qualifier, null),
    get(),
    listOf(
        get<ToolPluginDownloader>(named("enterprise"), null),
        get<ToolPluginDownloader>(named("vscode"), null)
    ),
    get()
)

/**
 * The resolver takes a single dependency, resolved under the qualifier, so it fails if that
 * qualifier has no matching definition.
 */
private fun Scope.createPluginSubscriptionsPathResolver(
    qualifier: Qualifier,
    parameters: ParametersHolder
): EnterprisePluginSubscriptionsPathResolver = EnterprisePluginSubscriptionsPathResolver(
    get(qualifier, null)
)

/**
 * Returns the Impl class under the interface type, so callers resolving the detector interface get
 * this implementation; the first argument is unqualified and the second is qualified.
 */
private fun Scope.createPluginChannelDetector(
    qualifier: Qualifier,
    parameters: ParametersHolder
): EnterprisePluginChannelDetector = EnterprisePluginChannelDetectorImpl(
    get(),
    get(qualifier, null)
)

private fun Scope.createRequiredPluginsManager(
    qualifier: Qualifier,
    parameters: ParametersHolder
): EnterpriseRequiredPluginsManager {
    // The seven arguments are matched by position, so reordering constructor parameters of the
    // same type would silently swap which instances are injected.
    return EnterpriseRequiredPluginsManager(
        get(),
        get(qualifier, null),
        get(),
        get(qualifier, null),
        get(qualifier, null),
        get(qualifier, null),
        get(qualifier, null)
    )
}

/**
 * The twelve arguments mix unqualified and qualified lookups, so keep each one aligned with its
 * constructor parameter when editing.
 */
private fun Scope.createToolsReconfigurator(
    qualifier: Qualifier,
    parameters: ParametersHolder
): EnterpriseToolsReconfigurator = EnterpriseToolsReconfigurator(
    get(),
    get(),
    get(qualifier, null),
    get(),
    get(qualifier, null),
    get(qualifier, null),
    get(qualifier, null),
    get(),
    get(),
    get(qualifier, null),
    get(qualifier, null),
    get()
)
