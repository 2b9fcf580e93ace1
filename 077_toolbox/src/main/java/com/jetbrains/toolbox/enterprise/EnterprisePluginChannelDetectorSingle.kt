/*
 * Builds an EnterprisePluginChannelDetectorImpl for Koin from a FileSystem and an
 * IntellijDirectoriesPathResolver looked up in the scope, ignoring call parameters. The alias
 * returns the concrete Impl type, so the definition is typed by the implementation class rather
 * than an abstraction.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal typealias EnterprisePluginChannelDetectorSingle = (Scope, ParametersHolder) -> EnterprisePluginChannelDetectorImpl

/** Koin definition resolving the detector's dependencies from the scope. */
internal val enterprisePluginChannelDetectorSingle: EnterprisePluginChannelDetectorSingle = { scope, _ ->
  EnterprisePluginChannelDetectorImpl(
    scope.get<FileSystem>(),
    scope.get<IntellijDirectoriesPathResolver>()
  )
}
