package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin factory functions that build
// the VSCode paths and the local tool settings manager, resolving their dependencies from the scope.

private fun Scope.createVSCodePaths(parameters: ParametersHolder): VSCodePaths {
    return VSCodePathsImpl()
}

private fun Scope.createLocalToolSettingsManager(parameters: ParametersHolder): LocalToolSettingsManager {
    // This also receives the provider's state rather than the provider, and each get() is typed by
    // its constructor position.
    return LocalToolSettingsManager(
        get<AvailableToolProvider>().state,
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get()
    )
}
