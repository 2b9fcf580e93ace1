/*
 * Builds an EnterpriseDisabledPluginsManager for Koin, taking the okio FileSystem and IntelliJ
 * directory resolver from the scope; the parameters holder is ignored.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EnterpriseDisabledPluginsManagerFactory : Function2<Scope, ParametersHolder, EnterpriseDisabledPluginsManager> {
  override fun invoke(p1: Scope, p2: ParametersHolder): EnterpriseDisabledPluginsManager =
    EnterpriseDisabledPluginsManager(p1.get<FileSystem>(), p1.get<IntellijDirectoriesPathResolver>())
}
