/*
 * Builds an EnterpriseDisabledPluginsManager for Koin from a FileSystem and an
 * IntellijDirectoriesPathResolver taken from the scope; the ParametersHolder argument is ignored,
 * so nothing can be supplied per call.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal typealias EnterpriseDisabledPluginsManagerSingle = (Scope, ParametersHolder) -> EnterpriseDisabledPluginsManager

/** Koin definition resolving the manager's dependencies from the scope. */
internal val enterpriseDisabledPluginsManagerSingle: EnterpriseDisabledPluginsManagerSingle = { scope, _ ->
  EnterpriseDisabledPluginsManager(
    scope.get<FileSystem>(),
    scope.get<IntellijDirectoriesPathResolver>()
  )
}
