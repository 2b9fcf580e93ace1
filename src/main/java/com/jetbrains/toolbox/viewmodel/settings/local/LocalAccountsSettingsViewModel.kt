/*
 * Builds the accounts settings screen state by combining enterprise configuration, enterprise,
 * JetBrains and Google account flows, a local troubleshooting flag and enterprise settings into
 * one StateFlow, and routes user actions to the account providers. Actions such as leaveEnterprise
 * and logout read ids from the current combined state, so they act on whatever the screen shows at
 * that moment. A collector started in init clears troubleshooting once a JetBrains account becomes
 * active. Cancelling a login sets a flag that stops later automatic-login events from reaching
 * subscribers.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.GoogleAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigManager
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigState
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.mime.DataUri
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
    settingsProvider: EnterpriseToolboxSettingsProvider,
    unauthorizedConfigManager: UnauthorizedConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val jetBrainsAccountProvider: JetBrainsAccountProvider,
    override val googleAccountProvider: GoogleAccountProvider,
    private val imageCache: ImageCache,
    private val urlHandler: UrlHandler,
    jetBrainsAccountConfig: JetBrainsAccountConfig,
    private val scope: CoroutineScope,
    viewScope: CoroutineScope,
) : SettingsViewModel.Accounts {

    /**
     * Set by startTroubleshooting and cleared by endTroubleshooting or by an arriving active
     * JetBrains account; while true it overrides every other JetBrains account state.
     */
    private val isTroubleshooting = MutableStateFlow(false)
    /**
     * A plain field rather than a flow, read by the loggedInAutomatically filter for each auth
     * event; nothing in this class sets it back to false.
     */
    private var loginCancelledState = false

    init {
        viewScope.launch {
            // Runs in viewScope, so the reset only happens while that scope is alive.
            jetBrainsAccountProvider.activeAccount.collect {
                if (it != null && isTroubleshooting.value) {
                    isTroubleshooting.value = false
                }

            }
        }
    }

    /**
     * Recomputes the forced-relogin flag whenever either the config or the unauthorized-config
     * state changes, and keeps the config alongside it.
     */
    private val enterpriseConfigWithReloginRequired: StateFlow<Pair<EnterpriseConfig?, Boolean>> =
        combineStates(
            enterpriseConfigManager.config,
            unauthorizedConfigManager.state,
        ) { config, unauthorizedConfigState ->
            config to isForcedReloginEnabled(config, unauthorizedConfigState)
        }

    override val state: StateFlow<SettingsViewState.Accounts> = combineStates(
        enterpriseConfigWithReloginRequired, // 1
        enterpriseAccountProvider.activeAccount, // 2
        jetBrainsAccountProvider.activeAccount, // 3
        jetBrainsAccountProvider.authState, // 4
        isTroubleshooting, // 5
        settingsProvider.settings, // 6
        googleAccountProvider.accounts, // 7
        googleAccountProvider.authState, // 8
    ) { enterpriseConfigWithRelogin, //1
        enterpriseAccount, // 2
        jbaAccount, //3
        jbaAuthState, //4
        troubleshooting,//5
        enterpriseToolboxSettings, //6
        googleAccounts,//7
        googleAuthState -> //8
        val (enterpriseConfig, isForcedReloginOfEnterpriseAccountEnabled) = enterpriseConfigWithRelogin
        // The enterprise section is null when there is no config; the leave button is hidden for
        // admin-level configs or when forced relogin applies.
        val enterprise = enterpriseConfig?.let { config ->
            SettingsViewState.Enterprise(
                account = enterpriseAccount?.let {
                    SettingsViewState.Enterprise.Account(it.id, it.fullName, it.email)
                },
                companyLogo = config.machineConfig.companyLogoUrl?.let {
                    // The logo URL is wrapped as a DataUri and cached; if caching returns null the
                    // logo is left out.
                    imageCache.cacheImage(DataUri(it))?.image
                },
                companyName = config.machineConfig.companyName,
                tbeServerUrl = config.machineConfig.tbeServerUrl,
                showLeaveButton = !config.isAdminLevel && !isForcedReloginOfEnterpriseAccountEnabled
            )
        }
        // Order matters: troubleshooting first, then a logged-in account, then a non-null auth
        // state meaning login in progress, then logged out if there are no enterprise settings or
        // they allow JetBrains login; otherwise null hides the section.
        val jetBrainsAccount =
            if (troubleshooting) {
                SettingsViewState.JetBrainsAccount.Troubleshooting
            } else if (jbaAccount != null) {
                val email = jbaAccount.email
                SettingsViewState.JetBrainsAccount.LoggedIn(
                    id = jbaAccount.id,
                    fullName = jbaAccount.fullName.ifEmpty { email }.trim(),
                    email = email,
                    allEmails = jbaAccount.allEmails.joinToString("\n"),
                    isInternal = jbaAccount.isInternal
                )
            } else if (jbaAuthState != null) {
                SettingsViewState.JetBrainsAccount.LoggingIn
            } else if (enterpriseToolboxSettings == null || enterpriseToolboxSettings.showJetBrainsAccountLogin.value) {
                SettingsViewState.JetBrainsAccount.LoggedOut
            } else {
                null
            }
        // Only the first Google account is shown, and having any account wins over an in-progress
        // auth state.
        val googleLoginState = when{
            googleAccounts.firstOrNull() != null -> {
                val googleAccount = googleAccounts.first()
                SettingsViewState.GoogleAccount.LoggedIn(
                    id = googleAccount.id,
                    fullName = googleAccount.fullName,
                    email = googleAccount.email,
                )
            }
            googleAuthState != null ->{
                SettingsViewState.GoogleAccount.LoggingIn
            }
            else -> SettingsViewState.GoogleAccount.LoggedOut
        }



        SettingsViewState.Accounts(
            jetBrainsAccount = jetBrainsAccount,
            enterprise = enterprise,
            googleAccount = googleLoginState
        )
    }

    override val jbaSignUpUrl = jetBrainsAccountConfig.urls.mapState { it?.signupUrl }
    /**
     * Emits Unit for each non-manual LoggedIn event unless cancelLogin was called; with
     * SharingStarted.Lazily and zero replay, events before the first subscriber or between
     * emissions with no collector are not delivered.
     */
    override val loggedInAutomatically: SharedFlow<Unit> =
        jetBrainsAccountProvider.authEvent.filter { it is AuthEvent.LoggedIn && !it.config.manual && !loginCancelledState }
            .map { Unit }.shareIn(
                viewScope,
                SharingStarted.Lazily, 0
            )

    /**
     * True only when the config has a TBE server URL, an unauthorized state exists, its serverUrl
     * equals that URL and blocking authorization is not disabled; a missing config or state gives
     * false.
     */
    private fun isForcedReloginEnabled(
        config: EnterpriseConfig?,
        unauthorizedConfigState: UnauthorizedConfigState?
    ): Boolean = config?.machineConfig?.tbeServerUrl?.let { tbeServerUrl ->
        unauthorizedConfigState?.let {
            unauthorizedConfigState.serverUrl == tbeServerUrl && !unauthorizedConfigState.disableBlockingAuthorization
        } ?: false
    } ?: false

    override fun endTroubleshooting() {
        isTroubleshooting.value = false
    }

    override fun startTroubleshooting() {
        isTroubleshooting.value = true
    }

    override fun leaveEnterprise() {
        // Uses the long-lived scope rather than viewScope; the enterprise account is logged out
        // before leaving, and if logout throws, leaveOrganization is skipped and the error is only
        // logged.
        scope.launch {
            try {
                val account = state.value.enterprise?.account

                if (account != null) {
                    enterpriseAccountProvider.logout(account.id)
                }
                enterpriseConfigManager.leaveOrganization()
            } catch (e: Throwable) {
                Logger.error(e, "Cannot leave organization")
            }
        }
    }

    override fun login() {
        // initiateLogin supplies the login URL, which is opened through the URL handler.
        urlHandler.openUrl(jetBrainsAccountProvider.initiateLogin())
    }

    override fun logout() {
        scope.launch {
            // Returns silently unless the state is LoggedIn, so during troubleshooting nothing is
            // logged out even if an account is active.
            val jetBrainsAccount =
                (state.value.jetBrainsAccount as? SettingsViewState.JetBrainsAccount.LoggedIn) ?: return@launch

            jetBrainsAccountProvider.logout(jetBrainsAccount.id)
        }
    }

    override fun cancelLogin() {
        jetBrainsAccountProvider.cancelLogin()
        // From here on loggedInAutomatically drops automatic login events for this instance.
        loginCancelledState = true
    }
}
