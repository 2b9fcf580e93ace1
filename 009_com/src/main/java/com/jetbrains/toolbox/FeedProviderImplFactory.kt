/*
 * Supplies Koin with a FeedProviderImpl built on the RemoteApplicationsAccess resolved from the
 * calling scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedProviderImpl

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FeedProviderImplFactory : Function2<Scope, ParametersHolder, FeedProviderImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FeedProviderImpl {
        // RemoteApplicationsAccess sits in this package, so it needs no import.
        val remoteApplicationsAccess = scope.get<RemoteApplicationsAccess>()

        return FeedProviderImpl(remoteApplicationsAccess)
    }
}
