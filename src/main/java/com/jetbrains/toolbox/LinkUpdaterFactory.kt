/*
 * Koin definition that builds a LinkUpdater from two constructor arguments resolved from the
 * scope, ignoring passed parameters.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LinkUpdater
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LinkUpdaterFactory : Function2<Scope, ParametersHolder, LinkUpdater> {
    override fun invoke(scope: Scope, params: ParametersHolder): LinkUpdater = LinkUpdater(scope.get(), scope.get())
}
