/*
 * Builds an EnterpriseInvitationManagerImpl for Koin from six collaborators, each resolved by type
 * in the requesting scope.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Any unbound dependency makes scope.get() throw, so creation fails.
 */
val enterpriseInvitationManagerFactory: Function2<Scope, ParametersHolder, EnterpriseInvitationManagerImpl> =
    { scope, _ ->
        EnterpriseInvitationManagerImpl(
            downloadManager = scope.get(),
            enterpriseConfigManager = scope.get(),
            notifications = scope.get(),
            untrustedCertificateHandler = scope.get(),
            uiGlobalState = scope.get(),
            i18n = scope.get(),
        )
    }
