package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

// Koin factory functions that build the tool configurators,
// the VSCode paths and the local tool settings manager, resolving their dependencies from the scope.

private fun Scope.createPostInstallConfigurator(parameters: ParametersHolder): PostInstallConfigurator {
    // getAll() collects every definition bound to the list's element type, so none registered
    // gives an empty list, while each get() fails at creation if its type has no definition. The
    // parameters are ignored.
    return PostInstallConfigurator(
        getAll(),
        get(),
        get(),
        get(),
        get(),
        get()
    )
}

private fun Scope.createPostUpdateConfigurator(parameters: ParametersHolder): PostUpdateConfigurator {
    return PostUpdateConfigurator(
        getAll(),
        get(),
        get(),
        get(),
        get()
    )
}

private fun Scope.createPreUninstallHandler(parameters: ParametersHolder): PreUninstallHandler {
    return PreUninstallHandler(
        getAll(),
        get(),
        get(),
        get(),
        get()
    )
}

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
