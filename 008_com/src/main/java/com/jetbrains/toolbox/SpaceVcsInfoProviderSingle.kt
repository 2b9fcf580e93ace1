/*
 * Builds a SpaceVcsInfoProvider for Koin from the scope's default SpaceServiceGenerator and
 * HostResolver bindings. Both are resolved with no qualifier or parameters, and the parameters
 * holder is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SpaceVcsInfoProviderSingle : Function2<Scope, ParametersHolder, Any?> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Any? {
        val spaceServiceGenerator = p1.get<SpaceServiceGenerator>(
            SpaceServiceGenerator::class,
            null,
            null
        )
        val hostResolver =
            p1.get<HostResolver>(HostResolver::class, null, null)
        val result = SpaceVcsInfoProvider(
            spaceServiceGenerator = spaceServiceGenerator,
            hostResolver = hostResolver,
        )
        return result
    }
}
