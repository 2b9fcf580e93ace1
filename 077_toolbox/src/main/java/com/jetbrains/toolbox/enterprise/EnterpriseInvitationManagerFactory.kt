/*
 * Constructs the enterprise invitation manager from six collaborators taken from the given Koin
 * scope: download manager, enterprise config, notifications, untrusted-certificate handling, UI
 * global state and translation.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler

import name.kropp.kotlinx.gettext.I18n

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class EnterpriseInvitationManagerFactory : (Scope, ParametersHolder) -> Any {

    /**
     * Koin's get throws when a type has no definition, so no manager is built unless all six
     * resolve. The parameters holder is never read.
     */
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any =
        EnterpriseInvitationManagerImpl(
            downloadManager = scope.get<DownloadManager>(),
            enterpriseConfigurationManager = scope.get<EnterpriseConfigManager>(),
            notifications = scope.get<Notifications>(),
            untrustedCertificateHandler = scope.get<UntrustedCertificateHandler>(),
            uiGlobalState = scope.get<UIGlobalState>(),
            i18n = scope.get<I18n>(),
        )
}
