/*
 * Decides which of six account states the UI shows, based on a snapshot of enterprise and JBA
 * sign-in data. The composable extension reads the latest values of the account manager's flows
 * and the enterprise config flow, puts them into an Inputs record and passes it to Account.from.
 * That function checks the cases in a fixed priority order. Because every value comes from
 * collectAsState, a new emission from any of those flows recomposes the caller and recomputes the
 * account. Account.from itself depends only on its plain arguments, not on flows.
 */
package com.jetbrains.toolbox.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.LocalizableUrl
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import org.jetbrains.annotations.VisibleForTesting

sealed interface Account {
    /**
     * Holds just the JBA account fields that Account.from needs, copied out of the active account.
     */
    @VisibleForTesting
    data class JbaSnapshot(val name: String, val email: String)

    /**
     * A null field means that source has no value yet or no account exists.
     */
    @VisibleForTesting
    data class Inputs(
        val enterpriseAccount: ToolboxEnterpriseAccount?,
        val enterpriseConfig: EnterpriseConfig?,
        val machineConfig: TbeMachineConfig?,
        val jba: JbaSnapshot?,
        val isJbaAuthenticating: Boolean,
    )

    data object JetBrainsAnonymous : Account {
        val jbaUserGuideUrl: LocalizableUrl = LocalizableUrl.of("https://help.example/hc/en-gb/categories/account-user-guide")
    }

    data object JetBrainsAuthenticating : Account {}

    data class JetBrains(val name: String, val email: String) : Account

    data class EnterpriseAuthenticating(
        val companyName: String,
        val companyLogoUrl: DataUri?,
        val companyUrl: String,
    ) : Account

    data class Enterprise(
        val name: String,
        val email: String?,
        val companyName: String,
        val companyLogoUrl: DataUri?,
        val companyUrl: String,
        val isAdmin: Boolean,
    ) : Account

    data class ExpiredEnterprise(
        val name: String?,
        val email: String?,
        val companyName: String?,
        val companyLogoUrl: DataUri?,
        val warningText: LocalizableString,
    ) : Account

    companion object {
        @VisibleForTesting
        fun from(inputs: Inputs): Account {
            val (
                enterpriseAccount,
                enterpriseConfig,
                machineConfig,
                jba,
                isJbaAuthenticating,
            ) = inputs

            // A missing or expired enterprise session under overridden auth is reported as expired
            val overriddenAuthNotification = (enterpriseAccount == null || enterpriseAccount.expired) && enterpriseConfig.isOverriddenAuth

            // Branch order sets priority. For example, an expired enterprise account under
            // overridden auth yields ExpiredEnterprise even when a machine config exists. The same
            // expired account without overridden auth, but with a machine config, reaches the
            // Enterprise branch, because that branch does not check expiry.
            return when {
                overriddenAuthNotification -> {
                    // Every field is nullable here because this branch also runs when no
                    // enterprise account exists. In that case isAdmin compares null to true, so
                    // the user gets the longer message that mentions contacting an administrator.
                    ExpiredEnterprise(
                        name = enterpriseAccount?.fullName,
                        email = enterpriseAccount?.email,
                        companyName = machineConfig?.companyName,
                        companyLogoUrl = machineConfig?.companyLogoUrl?.let(::DataUri),
                        warningText = if (enterpriseAccount?.isAdmin == true) {
                            trl("The authorization token provided by your company has expired")
                        } else { trl("The authorization token provided by your company has expired. Contact your administrator to resolve the issue.") }
                    )
                }
                // Both the account and the machine config are required. An account without a
                // machine config skips both enterprise branches.
                enterpriseAccount != null && machineConfig != null -> {
                    Enterprise(
                        name = enterpriseAccount.fullName,
                        email = enterpriseAccount.email,
                        companyName = machineConfig.companyName,
                        companyLogoUrl = machineConfig.companyLogoUrl?.let(::DataUri),
                        companyUrl = machineConfig.tbeServerUrl,
                        isAdmin = enterpriseAccount.isAdmin
                    )
                }
                // A machine config without an account means enterprise sign-in is still in
                // progress.
                machineConfig != null -> {
                    EnterpriseAuthenticating(
                        companyName = machineConfig.companyName,
                        companyLogoUrl = machineConfig.companyLogoUrl?.let(::DataUri),
                        companyUrl = machineConfig.tbeServerUrl
                    )
                }
                // A JBA account is only considered once there is no machine config, so enterprise
                // setup takes priority over it.
                jba != null -> {
                    JetBrains(jba.name, jba.email)
                }
                // Reached only when no account of either kind is known.
                isJbaAuthenticating -> JetBrainsAuthenticating
                else -> JetBrainsAnonymous
            }
        }
    }
}

@Composable
fun AccountManager.getActiveAccount(): Account {
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    // The initial value is null, so until the flow emits, the first composition sees no enterprise
    // account.
    val enterpriseAccount = enterprise.activeAccount.collectAsState(null).value
    val enterpriseConfig = enterpriseConfigManager.config.collectAsState(null).value
    val jbaProvider = jba
    val inputs = Account.Inputs(
        enterpriseAccount = enterpriseAccount,
        enterpriseConfig = enterpriseConfig,
        machineConfig = enterpriseConfig?.machineConfig,
        jba = jbaProvider
            .activeAccount
            .collectAsState(null)
            .value?.let { Account.JbaSnapshot(it.fullName, it.email) },
        isJbaAuthenticating = jbaProvider.authState.collectAsState(null).value != null,
    )
    // Recomputed on each recomposition from the values collected above.
    return Account.from(inputs)
}
