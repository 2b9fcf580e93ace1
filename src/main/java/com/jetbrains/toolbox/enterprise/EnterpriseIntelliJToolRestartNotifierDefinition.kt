/*
 * Builds the IntelliJ restart notifier for Koin from the local address info provider and the
 * restart payload composer, both resolved from the scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseIntelliJToolRestartNotifierDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * Resolution is by type only, since no qualifier is given.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseIntelliJToolRestartNotifier(
      scope.get<IntelliJLocalAddressInfoProvider>(),
      scope.get<EnterpriseRestartNotificationPayloadComposer>()
    )
}
