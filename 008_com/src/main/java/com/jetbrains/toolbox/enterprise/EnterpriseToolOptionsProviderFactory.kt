/*
 * Constructs a fresh EnterpriseToolOptionsProviderImpl for Koin each time it is invoked, with no
 * dependencies.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both scope and parameters are ignored.
 */
val enterpriseToolOptionsProviderFactory: Function2<Scope, ParametersHolder, EnterpriseToolOptionsProviderImpl> =
    { _, _ -> EnterpriseToolOptionsProviderImpl() }
