/*
 * Builds a LegacyEnterpriseNotificationManager for Koin using the kotlinx.datetime Clock bound in
 * the scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.LegacyEnterpriseNotificationManager

import kotlinx.datetime.Clock

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LegacyEnterpriseNotificationManagerFactory : Function2<Scope, ParametersHolder, LegacyEnterpriseNotificationManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LegacyEnterpriseNotificationManager {
        // The Clock is taken from the scope rather than Clock.System, so the container's binding
        // sets the time source.
        val clock = scope.get<Clock>()

        return LegacyEnterpriseNotificationManager(clock)
    }
}
