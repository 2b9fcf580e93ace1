/*
 * Builds the restart notification payload composer for Koin, handing it the I18n instance from the
 * scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseRestartNotificationPayloadComposerDefinition : Function2<Scope, ParametersHolder, Any> {
  /**
   * If no I18n is defined in the scope, get throws and the composer is not built.
   */
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder) =
    EnterpriseRestartNotificationPayloadComposer(
      scope.get<I18n>()
    )
}
