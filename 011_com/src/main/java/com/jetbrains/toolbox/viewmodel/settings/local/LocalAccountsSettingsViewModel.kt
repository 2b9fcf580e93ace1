/*
 * View model for the local accounts settings screen: it merges the enterprise config, the active
 * enterprise and JetBrains accounts, the JetBrains auth state and a local troubleshooting flag
 * into one state flow, rebuilt by buildAccountsState whenever any input changes. User actions log
 * a usage counter where they have one, then delegate to the account providers, the enterprise
 * config manager or the OS integration manager. Logout and leaving the enterprise run on the app
 * scope and read the current state value to find which account id to log out. Cancelling a login
 * sets a flag that mutes automatic-login events from then on.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class LocalAccountsSettingsViewModel(
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val appCoroutineScope: CoroutineScope,
    uiCoroutineScope: CoroutineScope
) : SettingsViewModel.Accounts {
    /**
     * Changed only by startTroubleshooting and endTroubleshooting; while true it overrides the
     * JetBrains account view state whether or not an account is logged in.
     */
    private val isTroubleshooting = MutableStateFlow(false)

    /**
     * Plain var read by the loggedInAutomatically filter as each event arrives; once cancelLogin
     * sets it, nothing here clears it.
     */
    private var loginCancelledState = false

    /**
     * combineStates hands the five sources to buildAccountsState in this order, so its parameter
     * list must keep the same order and types.
     */
    override val state: StateFlow<SettingsViewState.Accounts> =
        combineStates(enterpriseConfigManager.config,
            enterpriseAccountProvider.activeAccount,
            jetBrainsAccountProvider.activeAccount,
            jetBrainsAccountProvider.authState,
            isTroubleshooting,
            ::buildAccountsState)

    // Emits once for every non-manual login, unless the user has cancelled logging in
    override val loggedInAutomatically: SharedFlow<Unit> =
        jetBrainsAccountProvider.authEvent.filter {
            // With SharingStarted.Lazily, upstream collection begins only at the first subscriber,
            // so events before that are not replayed; map reduces each event to Unit.
            it is AuthEvent.LoggedIn && !it.config.manual && !loginCancelledState
        }
            .map { }
            .shareIn(uiCoroutineScope, SharingStarted.Lazily)

    private fun buildAccountsState(enterpriseConfig: EnterpriseConfig?,
                                   enterpriseAccount: ToolboxEnterpriseAccount?,
                                   jbaAccount: JetBrainsAccount?,
                                   jbaAuthState: String?,
                                   isTroubleshooting: Boolean): SettingsViewState.Accounts {
        // The enterprise section is null when there is no config, and its account is null when no
        // enterprise account is active; the leave button is hidden for admin-level configs.
        val enterpriseViewState = enterpriseConfig?.run {
            SettingsViewState.Enterprise(account = enterpriseAccount?.let {
                SettingsViewState.Enterprise.Account(id = enterpriseAccount.id,
                    fullName = enterpriseAccount.fullName,
                    email = enterpriseAccount.email)
            },
                companyLogoUrl = machineConfig.companyLogoUrl,
                companyName = machineConfig.companyName,
                tbeServerUrl = machineConfig.tbeServerUrl,
                showLeaveButton = isAdminLevel.not())
        }
        // Branch order sets precedence: troubleshooting, then a logged-in account, then any
        // non-null auth state shown as logging in, else logged out.
        val jbaViewState = when {
            isTroubleshooting -> SettingsViewState.JetBrainsAccount.Troubleshooting
            jbaAccount != null -> {
                val fullName = (jbaAccount.fullName.ifEmpty { jbaAccount.email }).trim()
                SettingsViewState.JetBrainsAccount.LoggedIn(id = jbaAccount.id,
                    fullName = fullName,
                    email = jbaAccount.email,
                    allEmails = jbaAccount.allEmails.joinToString("\n"))
            }
            jbaAuthState != null -> SettingsViewState.JetBrainsAccount.LoggingIn
            else -> SettingsViewState.JetBrainsAccount.LoggedOut
        }

        return SettingsViewState.Accounts(jbaViewState, enterpriseViewState)
    }

    override fun onCreateAccountClicked() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.REGISTER,
            FusEnums.UIGenerator.MOUSE)
    }

    override fun startTroubleshooting() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.TROUBLESHOOT,
            FusEnums.UIGenerator.MOUSE)
        isTroubleshooting.value = true
    }

    override fun endTroubleshooting() {
        isTroubleshooting.value = false
    }

    override fun leaveEnterprise() {
        appCoroutineScope.launch {
            runCatching {
                // The enterprise logout runs only if the current state holds an account id, but
                // leaving the organization is attempted either way; failures from both are logged,
                // not rethrown.
                state.value.enterprise?.account?.id?.let { enterpriseAccountProvider.logout(it) }
                enterpriseConfigManager.leaveOrganization()
            }.onFailure { error ->
                Logger.error(error, "Cannot leave organization")
            }
        }
    }

    override fun login() {
        statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount,
            FusEnums.UIAction.LOGIN,
            FusEnums.UIGenerator.MOUSE)
        // The value returned by initiateLogin is handed to openUrl, so the login continues outside
        // the app.
        osIntegrationManager.openUrl(jetBrainsAccountProvider.initiateLogin())
    }

    override fun logout() {
        appCoroutineScope.launch {
            statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGOUT,
                FusEnums.UIGenerator.MOUSE)
            // The logout is counted even when no account is shown; if the state is not LoggedIn,
            // for example while troubleshooting, nothing is logged out.
            val accountState =
                (state.value.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn)
                    ?: return@launch
            jetBrainsAccountProvider.logout(accountState.id)
        }
    }

    override fun cancelLogin() {
        jetBrainsAccountProvider.cancelLogin()
        loginCancelledState = true
    }
}
