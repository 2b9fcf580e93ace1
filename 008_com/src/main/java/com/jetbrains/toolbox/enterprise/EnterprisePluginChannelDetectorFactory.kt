/*
 * Koin factory that builds an EnterprisePluginChannelDetectorImpl from the FileSystem and
 * IntellijDirectoriesPathResolver found in the given scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import okio.FileSystem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EnterprisePluginChannelDetectorFactory : Function2<Scope, ParametersHolder, EnterprisePluginChannelDetectorImpl> {
    /**
     * Each call constructs a new detector, and p2 is unused, so no call-site parameters reach it.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): EnterprisePluginChannelDetectorImpl {
        return EnterprisePluginChannelDetectorImpl(
            p1.get<FileSystem>(),
            p1.get<IntellijDirectoriesPathResolver>()
        )
    }
}
