/*
 * Resolves a client provider, keychain, download manager, clock and details provider from a Koin
 * scope and hands them, in that order, to the Space account provider constructor.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.manager.Keychain
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.datetime.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin definition that builds the Space account provider from its scope dependencies
class SpaceAccountProviderDefinition : Function2<Scope, ParametersHolder, SpaceAccountProviderImpl> {
    /**
     * Injection-time parameters are ignored. If any of the five types lacks a binding, scope.get
     * throws and no provider is built.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SpaceAccountProviderImpl =
        SpaceAccountProviderImpl(
            scope.get<ClientProvider>(),
            scope.get<Keychain>(),
            scope.get<DownloadManager>(),
            scope.get<Clock>(),
            scope.get<SpaceDetailsProvider>()
        )
}
