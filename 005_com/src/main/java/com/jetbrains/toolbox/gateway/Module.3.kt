/*
 * Binds six gateway service interfaces as Koin singletons on the given module, each built by its
 * own provider function from the resolving scope. Five providers return dummy implementations with
 * no dependencies; only the tool state aggregator draws a collaborator from the scope.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Registers the placeholder service singletons of the dummy gateway module.
private fun registerDummyGatewayServices(module: Module) {
    // Each binding is keyed by its type argument, so later lookups of that interface return the
    // one instance built on first request.
    module.single<PluginManager> { providePluginManager(this, it) }
    module.single<DevEnvironmentManager> { provideDevEnvironmentManager(this, it) }
    module.single<EnvironmentVisibilityManager> { provideEnvironmentVisibilityManager(this, it) }
    module.single<RemoteDevLogArchiveCollector> { provideRemoteDevLogArchiveCollector(this, it) }
    module.single<RemoteProjectStatusAggregator> { provideRemoteProjectStatusAggregator(this, it) }
    // Only this binding depends on another definition, so LocalToolStateManager must be resolvable
    // when ToolStateAggregator is first requested.
    module.single<ToolStateAggregator> { provideToolStateAggregator(this, it) }
}

private fun providePluginManager(scope: Scope, params: ParametersHolder): PluginManager {
    return DummyPluginManager()
}

private fun provideDevEnvironmentManager(scope: Scope, params: ParametersHolder): DevEnvironmentManager {
    return DummyDevEnvironmentManager()
}

private fun provideEnvironmentVisibilityManager(scope: Scope, params: ParametersHolder): EnvironmentVisibilityManager {
    return DummyEnvironmentVisibilityManager()
}

private fun provideRemoteDevLogArchiveCollector(scope: Scope, params: ParametersHolder): RemoteDevLogArchiveCollector {
    return DummyRemoteDevLogArchiveCollector()
}

private fun provideRemoteProjectStatusAggregator(scope: Scope, params: ParametersHolder): RemoteProjectStatusAggregator {
    return DummyRemoteProjectStatusAggregator()
}

private fun provideToolStateAggregator(scope: Scope, params: ParametersHolder): ToolStateAggregator {
    // The aggregator shares whatever LocalToolStateManager instance the scope holds; Koin's get
    // throws if no such definition exists.
    return LocalToolStateAggregator(scope.get<LocalToolStateManager>())
}
