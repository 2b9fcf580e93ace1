/*
 * Koin definition that builds a FeedFilterManagerImpl, resolving all three constructor arguments
 * from the scope by their parameter types and ignoring passed parameters.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedFilterManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class FeedFilterManagerImplFactory : Function2<Scope, ParametersHolder, FeedFilterManagerImpl> {
    override fun invoke(scope: Scope, params: ParametersHolder): FeedFilterManagerImpl = FeedFilterManagerImpl(scope.get(), scope.get(), scope.get())
}
