/*
 * Builds an EnterpriseInvitationManagerImpl as a Koin definition function: six dependencies are
 * resolved from the scope one by one, then passed positionally to the constructor.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.network.ProxyAuthenticator

import name.kropp.kotlinx.gettext.I18n

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EnterpriseInvitationManagerImplFactory : Function2<Scope, ParametersHolder, EnterpriseInvitationManagerImpl> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EnterpriseInvitationManagerImpl {
        // Each get throws if the scope has no definition for the requested type, so a missing
        // binding fails here, before the manager is built.
        val settingsManager = scope.get<SettingsManager>()
        val enterpriseConfigManager = scope.get<EnterpriseConfigManager>()
        val notifications = scope.get<Notifications>()
        val proxyAuthenticator = scope.get<ProxyAuthenticator>()
        val uiGlobalState = scope.get<UIGlobalState>()
        val i18n = scope.get<I18n>()

        // Arguments follow the resolution order above and must match the constructor's parameter
        // list.
        return EnterpriseInvitationManagerImpl(
            settingsManager,
            enterpriseConfigManager,
            notifications,
            proxyAuthenticator,
            uiGlobalState,
            i18n,
        )
    }
}
