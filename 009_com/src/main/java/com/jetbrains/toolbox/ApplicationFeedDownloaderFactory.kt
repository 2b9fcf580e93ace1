/*
 * Koin definition that builds an ApplicationFeedDownloader from the scope.
 */
package com.jetbrains.toolbox

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ApplicationFeedDownloaderFactory : Function2<Scope, ParametersHolder, ApplicationFeedDownloader> {
    /**
     * Passed parameters are ignored, and each of the six arguments comes from scope.get() by its
     * parameter type.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ApplicationFeedDownloader =
        ApplicationFeedDownloader(scope.get(), scope.get(), scope.get(), scope.get(), scope.get(), scope.get())
}
