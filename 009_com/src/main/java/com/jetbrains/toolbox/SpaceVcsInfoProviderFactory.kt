/*
 * Creates a SpaceVcsInfoProvider for Koin from a SpaceServiceGenerator and a HostResolver, both
 * resolved from the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SpaceVcsInfoProviderFactory : Function2<Scope, ParametersHolder, SpaceVcsInfoProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SpaceVcsInfoProvider {
        val spaceServiceGenerator = scope.get<SpaceServiceGenerator>()
        // HostResolver sits in this package, so it needs no import, unlike SpaceServiceGenerator.
        val hostResolver = scope.get<HostResolver>()

        return SpaceVcsInfoProvider(spaceServiceGenerator,  hostResolver)
    }
}
