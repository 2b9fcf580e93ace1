/*
 * Koin factory for EnterpriseRequiredPluginsManager that takes four collaborators from the scope
 * (directory resolver, plugin version detector, batch loader and installer) and passes them to the
 * constructor in that positional order.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EnterpriseRequiredPluginsManagerFactory :
    Function2<Scope, ParametersHolder, EnterpriseRequiredPluginsManager> {
    /**
     * Every dependency must already be defined in the scope, because a missing one makes Scope.get
     * throw before the manager is built; p2 is ignored.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): EnterpriseRequiredPluginsManager {
        return EnterpriseRequiredPluginsManager(
            p1.get<IntellijDirectoriesPathResolver>(),
            p1.get<IntellijPluginVersionDetector>(),
            p1.get<EnterprisePluginsBatchLoader>(),
            p1.get<EnterprisePluginInstaller>()
        )
    }
}
