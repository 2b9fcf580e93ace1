/*
 * Koin factory function that builds a ThirdPartyLibrariesViewModel from the WellKnownPaths
 * instance resolved in the given scope.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ThirdPartyLibrariesViewModelFactory : Function2<Scope, ParametersHolder, ThirdPartyLibrariesViewModel> {
    override fun invoke(factory: Scope, parameters: ParametersHolder): ThirdPartyLibrariesViewModel {
        val wellKnownPaths = factory.get<WellKnownPaths>()
        return ThirdPartyLibrariesViewModel(wellKnownPaths)
    }
}
