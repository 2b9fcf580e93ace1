/*
 * Runs the onboarding flow: a private screen flow chooses the Welcome, proxy or end-user-agreement
 * screen, and it is merged with settings, region, enterprise config and a derived blocking flag
 * into one observable view state. Two init blocks react to changes. One reacts to persisted
 * onboarding flags by switching screens or running the post-onboarding callback. The other reacts
 * to an admin-level enterprise config on the Welcome screen by starting a browser login. The
 * sign-in paths open a login URL, then wait on the active-account flow before calling
 * finishOnboarding. finishOnboarding writes the completion flags to storage only when the
 * agreement check passes.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AuthLandingAction
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseServerReachabilityChecker
import com.jetbrains.toolbox.enterprise.settings.UnauthorizedConfigManager
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState.EndUserAgreement
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState.ProxySettings
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState.Welcome
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Screen changes go through screenState, and a completed onboarding is written to storageManager,
 * whose flow this class also collects to trigger the post-onboarding action.
 */
class OnboardingViewModelImpl(
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    internal val enterpriseServerReachabilityChecker: EnterpriseServerReachabilityChecker,
    private val unauthorizedConfigManager: UnauthorizedConfigManager,
    /**
     * Initial value of the blocking flag, used until the enterprise config and the unauthorized config state
     * have been combined.
     */
    private val isEnterpriseBlockedScreen: Boolean,
    private val urlHandler: UrlHandler,
    private val appCoroutineScope: CoroutineScope,
    private val uiCoroutineScope: CoroutineScope,
    override val endUserAgreementViewModel: EndUserAgreementViewModel,
    override val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional,
    internal val intellijPreferenceManager: IntellijPreferenceManager,
    windowManager: WindowManager,
    private val postOnboardingActionImpl: () -> Unit
) : OnboardingViewModel {

    init {
        uiCoroutineScope.launch {
            // Runs in the UI scope so the window manager can publish visibility for this view
            // model for as long as that scope lives.
            windowManager.observeAndPublishWindowVisibility(this@OnboardingViewModelImpl)
        }
        uiCoroutineScope.launch {
            // Each storage emission is checked in order. When both flags are set, the proxy screen
            // is set and then replaced by the agreement screen, so the agreement screen is what
            // remains.
            storageManager.storage.collect { storage ->
                if (storage.onboarding.showProxySettings) {
                    showProxySettings()
                }

                if (storage.onboarding.showEulaSettings) {
                    showEndUserAgreement()
                }

                // Every storage emission that reports the technical onboarding as finished calls
                // the callback again, so it can run more than once.
                if (storage.onboarding.isTechnicalOnboardingFinished()) {
                    try {
                        postOnboardingAction()
                    } catch (e: UninitializedPropertyAccessException) {
                        Logger.info(e, "Toolbox is not ready to navigate anywhere, thus skipping post onboarding actions")
                    }
                }
            }
        }
    }

    /**
     * Starts on Welcome. The storage collector and the show methods overwrite it with the last
     * requested screen.
     */
    private val screenState = MutableStateFlow<OnboardingViewScreenState>(Welcome)

    /**
     * True only when all of these hold: a non-admin config exists, unauthorized state exists, both
     * name the same server URL, and disableBlockingAuthorization is set. An admin-level config or
     * a null on either side gives false.
     */
    private val blockTbaWhenReLoginRequiredFlow: StateFlow<Boolean> =
        combine(
            enterpriseConfigManager.config,
            unauthorizedConfigManager.state
        ) { enterpriseConfig, unauthorizedConfigState ->
            val isBlockingAllUnauthorizedRequests =
                enterpriseConfig != null
                        && !enterpriseConfig.isAdminLevel
                        && unauthorizedConfigState != null
                        && enterpriseConfig.machineConfig.tbeServerUrl == unauthorizedConfigState.serverUrl
                        && unauthorizedConfigState.disableBlockingAuthorization
            isBlockingAllUnauthorizedRequests
        }.distinctUntilChanged()
            .stateIn(
                appCoroutineScope,
                SharingStarted.WhileSubscribed(5.seconds.inWholeMilliseconds),
                isEnterpriseBlockedScreen
            )

    /**
     * Each change in any of the five sources rebuilds the whole view state. The automatic-login
     * block below reads it as well.
     */
    override val state: StateFlow<OnboardingViewState> = combineStates(
        settingsManager.settings,
        intellijPreferenceManager.region,
        screenState,
        enterpriseConfigManager.config,
        blockTbaWhenReLoginRequiredFlow
    ) { settings, region, screen, enterpriseConfig, blockTbaWhenReLoginRequired ->
        OnboardingViewState(
            screen = screen,
            enterpriseConfig = enterpriseConfig,
            blockTbaWhenReLoginRequired = blockTbaWhenReLoginRequired,
            supportedLanguages = settings.supportedLanguages,
            language = settings.ui.language,
            region = region
        )
    }

    init {
        uiCoroutineScope.launch {
            // Reacts to changes of the admin machine config together with the current screen
            state.map { viewState -> viewState.enterpriseConfig?.adminMachineConfig to viewState.screen }
                .onChange(null to null) { _, (adminConfig, currentScreen) ->

                    if (adminConfig != null) {
                        // An automatic login starts only on Welcome, so it never interrupts the
                        // proxy or EULA screens.
                        if (currentScreen == Welcome) {
                            // The returned login URL is opened externally. The account flow, not
                            // this call, signals when sign-in has completed.
                            val loginUrl = enterpriseAccountProvider.initiateLogin(adminConfig, AuthLandingAction.SHOW_WINDOW)
                            urlHandler.openUrl(loginUrl)
                            // Waits in the app scope for the first non-null account, then finishes
                            // onboarding. If no account appears, the wait lasts until that scope
                            // is cancelled.
                            appCoroutineScope.launch {
                                enterpriseAccountProvider.activeAccount.filterNotNull().take(1).collect {
                                    finishOnboarding()
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Public entry to the injected callback, also used by the storage collector above.
     */
    fun postOnboardingAction() {
        postOnboardingActionImpl.invoke()
    }

    override fun showEndUserAgreement() {
        screenState.value = EndUserAgreement
    }

    override fun showProxySettings() {
        screenState.value = ProxySettings
    }

    override fun showWelcomeScreen() {
        screenState.value = Welcome
    }

    override fun finishOnboarding() {
        // When the agreement check fails, nothing is accepted and storage is left unchanged.
        if (endUserAgreementViewModel.validateEuaAccepted()) {
            endUserAgreementViewModel.acceptEua()
            // Marks onboarding as version 1, finished and accepted, and hides Welcome. The storage
            // collector in the first init block receives this update.
            storageManager.storage.update {
                it.copy(
                    onboarding = it.onboarding.copy(
                        version = 1,
                        technicalOnboardingFinished = true,
                        endUserAgreementScreenAccepted = true,
                        showWelcomeScreen = false,
                    )
                )
            }
        }
    }

    override fun testIDEServicesConnection(machineConfig: TbeMachineConfig) {
        appCoroutineScope.launch {
            val signedInAccount = enterpriseAccountProvider.activeAccount.value
            // An expired session is logged out before the reachability test. A valid session is
            // kept.
            if (signedInAccount != null && signedInAccount.expired) {
                enterpriseAccountProvider.logout(signedInAccount.id)
            }
            // The reachability check runs inside the proxy view model's testConnection wrapper for
            // the given machine config.
            proxySettingsViewModel.testConnection { enterpriseServerReachabilityChecker.checkServerReachability(machineConfig) }
        }
    }

    override fun signInToEnterprise() {
        val enterpriseConfig = enterpriseConfigManager.config.value
        // A null config takes the non-admin branch, which returns without action because it too
        // needs a config.
        if (enterpriseConfig?.isAdminLevel == true) {
            adminConfigLogin()
        } else {
            blockTbaWhenReLoginRequiredLogin()
        }
    }

    private fun adminConfigLogin() {
        val enterpriseMachineConfig = enterpriseConfigManager.config.value?.adminMachineConfig
        // Does nothing when the config is missing or not admin-level, since adminMachineConfig is
        // null then.
        enterpriseMachineConfig?.let { machineConfig ->
            val signedInAccount = enterpriseAccountProvider.activeAccount.value

            // Without an account, login opens and onboarding finishes on the first signed-in
            // account. An existing account finishes at once, whether or not it has expired.
            if (signedInAccount == null) {
                val loginUrl = enterpriseAccountProvider.initiateLogin(machineConfig, AuthLandingAction.SHOW_WINDOW)
                urlHandler.openUrl(loginUrl)
                appCoroutineScope.launch {
                    enterpriseAccountProvider.activeAccount.filterNotNull().take(1).collect {
                        finishOnboarding()
                    }
                }
            } else {
                finishOnboarding()
            }
        }
    }

    /**
     * Uses the machine config whatever its admin level. It finishes only when a non-expired
     * account and an unblocking flag for the same server are seen together.
     */
    private fun blockTbaWhenReLoginRequiredLogin() {
        val enterpriseMachineConfig = enterpriseConfigManager.config.value?.machineConfig
        (enterpriseMachineConfig)?.let { machineConfig ->
            val loginUrl = enterpriseAccountProvider.initiateLogin(machineConfig, AuthLandingAction.SHOW_WINDOW)
            urlHandler.openUrl(loginUrl)
            // Emits true once a non-expired account is signed in
            val accountFlow = enterpriseAccountProvider.activeAccount.filterNot { it == null || it.expired }.map { true }
            // Whether unauthorized requests are allowed for this server
            val flagFlow = unauthorizedConfigManager.state.map {
                // A state with a different server URL, or with disableBlockingAuthorization false,
                // yields false and keeps the wait going.
                it != null && it.serverUrl == machineConfig.tbeServerUrl && it.disableBlockingAuthorization
            }
            appCoroutineScope.launch {
                // take(1) ends the wait at the first true combination, so this path calls
                // finishOnboarding once.
                accountFlow
                    .combine(flagFlow) { accountLoggedIn, isAllowedLogin -> accountLoggedIn && isAllowedLogin }
                    .filter { it }
                    .take(1)
                    .collect { finishOnboarding() }
            }
        }
    }

    override fun changeLanguage(selectedLanguage: UILanguage) {
        // Persists the chosen language in the UI settings, which reach the view state through
        // settingsManager.settings.
        settingsManager.updateSettings { it.copy(ui = it.ui.copy(language = selectedLanguage)) }
    }

    override fun changeRegion(selectedRegion: UIRegion) {
        // Region goes to the IntelliJ preference manager, whose region flow feeds the view state.
        intellijPreferenceManager.updateRegion(selectedRegion)
    }

    /**
     * Gives the machine config only for an admin-level config, otherwise null. For example, a
     * config with isAdminLevel false yields null.
     */
    val EnterpriseConfig.adminMachineConfig: TbeMachineConfig?
        get() = this.takeIf { it.isAdminLevel }?.machineConfig
}
