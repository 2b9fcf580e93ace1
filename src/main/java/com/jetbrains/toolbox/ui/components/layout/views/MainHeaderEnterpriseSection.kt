package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * Enterprise-related sections of the header, based on whether or not there is a valid session with the machine config
 *
 *
 * If there is no valid account for the machine config AND
 * the auth is not overridden AND
 * there is currently no login in progress, show [EnterpriseAuthenticationWarning]
 */
@Composable
fun RowScope.MainHeaderEnterpriseSection(
    enterpriseConfig: State<EnterpriseConfig?>,
    activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>,
    i18n: I18n,
    enterpriseAuthState: State<String?>,
    uriHandler: UriHandler,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) {

    // Without a machine config nothing is rendered, not even the authentication warning.
    val machineConfig = enterpriseConfig.value?.machineConfig ?: return
    val enterpriseAccount = activeEnterpriseAccount.value
    val currentAuthState = enterpriseAuthState.value

    // A null account counts as non-admin, so it gets the plain, non-clickable text.
    if (enterpriseAccount?.isAdmin == true) {
        // Both link colours become primary text, so the admin's link matches the surrounding
        // header text.
        CompositionLocalProvider(
            LocalLinkStyle provides LocalLinkStyle.current.copy(
                CrystalPalette.General.primaryText,
                CrystalPalette.General.primaryText
            )
        ) {
            ManagedByCompanyText(i18n, machineConfig, uriHandler)
        }
    } else {
        // user doesn't have admin rights on enterprise tbe account
        Text(
            i18n.tr("managed by {{companyName}}", "companyName" to machineConfig.companyName),
            Modifier.alignByBaseline()
        )
    }


    // show busy per enterprise checks
    currentAuthState?.let {
        // Any non-null auth state counts as a login in progress, whatever its value.
        Loader(Modifier.alignByBaseline()) {
            LoginInProgressText(i18n, uriHandler, enterpriseAccountProvider, machineConfig)
        }
    }

    // The warning is held back while a login is in progress or when auth is overridden.
    if (currentAuthState == null && !enterpriseConfig.value.isOverriddenAuth) {
        // we either have no valid account
        // or we have an account but it has expired
        if (enterpriseAccount == null || enterpriseAccount.expired) {
            // An expired account is treated the same as having no account.
            EnterpriseAuthenticationWarning(machineConfig, Modifier.alignByBaseline())
        }
    }
}
