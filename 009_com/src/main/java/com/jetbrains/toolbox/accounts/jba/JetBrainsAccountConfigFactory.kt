/*
 * Koin factory that builds a JetBrainsAccountConfig, resolving its progress, settings and download
 * managers from the given scope by their parameter types.
 */
package com.jetbrains.toolbox.accounts.jba

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class JetBrainsAccountConfigFactory : (Scope, ParametersHolder) -> JetBrainsAccountConfig {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JetBrainsAccountConfig {
        return JetBrainsAccountConfig(
            progressManager = scope.get(),
            settingsManager = scope.get(),
            downloadManager = scope.get()
        )
    }
}
