/*
 * Produces the EnterpriseIntelliJToolRestartNotifier that the restarter definition requests,
 * combining an IntelliJLocalAddressInfoProvider with an
 * EnterpriseRestartNotificationPayloadComposer resolved from the same Koin scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class IntelliJToolRestarterNotifierDefinition : (Scope, ParametersHolder) -> EnterpriseIntelliJToolRestartNotifier {
    /**
     * The provider is resolved first, then the composer; both must be bound in the scope, or get
     * throws before construction.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder) = EnterpriseIntelliJToolRestartNotifier(
        scope.get<IntelliJLocalAddressInfoProvider>(),
        scope.get<EnterpriseRestartNotificationPayloadComposer>()
    )
}
