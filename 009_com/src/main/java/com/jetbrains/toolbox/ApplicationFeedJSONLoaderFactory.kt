/*
 * Koin definition that builds an ApplicationFeedJSONLoader, resolving each of its three
 * constructor arguments from the scope and ignoring passed parameters.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ApplicationFeedJSONLoaderFactory : Function2<Scope, ParametersHolder, ApplicationFeedJSONLoader> {
    override fun invoke(scope: Scope, params: ParametersHolder): ApplicationFeedJSONLoader = ApplicationFeedJSONLoader(scope.get(), scope.get(), scope.get())
}
