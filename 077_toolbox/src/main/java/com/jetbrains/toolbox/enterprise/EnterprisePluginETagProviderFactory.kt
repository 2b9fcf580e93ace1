/*
 * Creates the enterprise plugin ETag provider from an okio FileSystem and the IntelliJ directories
 * path resolver, both fetched from the Koin scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver

import okio.FileSystem

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterprisePluginETagProviderFactory : (Scope, ParametersHolder) -> Any {

    /**
     * The parameters holder is ignored, and every call constructs a fresh provider.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterprisePluginETagProvider(
            fileSystem = scope.get<FileSystem>(),
            intellijDirectoriesPathResolver = scope.get<IntellijDirectoriesPathResolver>(),
        )
}
