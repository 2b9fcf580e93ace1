/*
 * Creates the EnterpriseRestartNotificationPayloadComposer that the restart notifier definition
 * requests, handing it the gettext I18n instance bound in the Koin scope.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class RestartNotificationPayloadComposerDefinition : (Scope, ParametersHolder) -> EnterpriseRestartNotificationPayloadComposer {
    override fun invoke(scope: Scope, parameters: ParametersHolder) =
        EnterpriseRestartNotificationPayloadComposer(scope.get<I18n>())
}
