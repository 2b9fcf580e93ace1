/*
 * Builds an EnterpriseNotificationManager for Koin, giving it the clock bound in the requesting
 * scope.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val enterpriseNotificationManagerFactory: Function2<Scope, ParametersHolder, EnterpriseNotificationManager> =
    { scope, _ -> EnterpriseNotificationManager(clock = scope.get()) }
