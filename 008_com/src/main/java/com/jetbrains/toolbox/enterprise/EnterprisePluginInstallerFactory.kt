/*
 * Builds an EnterprisePluginInstaller for Koin from the intellijPluginInstaller and
 * enterpriseNotificationManager bound in the requesting scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Lookup parameters are ignored by the lambda.
 */
val enterprisePluginInstallerFactory: Function2<Scope, ParametersHolder, EnterprisePluginInstaller> =
    { scope, _ ->
        EnterprisePluginInstaller(
            intellijPluginInstaller = scope.get(),
            enterpriseNotificationManager = scope.get(),
        )
    }
