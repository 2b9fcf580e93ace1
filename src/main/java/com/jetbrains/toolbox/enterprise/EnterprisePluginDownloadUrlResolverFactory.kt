/*
 * Constructs an EnterprisePluginDownloadUrlResolver for Koin, which takes no constructor
 * arguments.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Neither the scope nor the parameters are read.
 */
val enterprisePluginDownloadUrlResolverFactory: Function2<Scope, ParametersHolder, EnterprisePluginDownloadUrlResolver> =
    { _, _ -> EnterprisePluginDownloadUrlResolver() }
