/*
 * Wires the required-plugins manager from four dependencies taken from the Koin scope: the
 * IntelliJ directories resolver, the plugin version detector, the enterprise plugins batch loader
 * and the plugin installer.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseRequiredPluginsManagerFactory : (Scope, ParametersHolder) -> Any {

    /**
     * If the loader is defined through EnterprisePluginsBatchLoaderFactory, resolving it here also
     * resolves that loader's eight dependencies.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterpriseRequiredPluginsManager(
            intellijDirectoriesPathResolver = scope.get<IntellijDirectoriesPathResolver>(),
            intellijPluginVersionDetector = scope.get<IntellijPluginVersionDetector>(),
            enterprisePluginsBatchLoader = scope.get<EnterprisePluginsBatchLoader>(),
            pluginInstaller = scope.get<EnterprisePluginInstaller>(),
        )
}
