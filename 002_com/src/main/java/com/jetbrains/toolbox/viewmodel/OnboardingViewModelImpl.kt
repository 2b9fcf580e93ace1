/*
 * Builds the onboarding screen's view state from current settings and stored onboarding progress,
 * and writes the user's choices back to those two sources. The state lambda takes the two
 * constructor flags and builds the ordered list of technical steps. It holds the saved step back
 * while the agreement is unaccepted and lists the informational steps not yet processed. Each
 * storage-writing method copies only the onboarding sub-record and stamps
 * Onboarding.currentVersion, while each settings method changes one nested field through
 * updateSettings.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.TechnicalOnboardingSteps
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.update

class OnboardingViewModelImpl(
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val themeManager: ThemeManager,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val osIntegrationManager: OSIntegrationManager,
    override val proxySettingsViewModel: SettingsViewModel.Proxy,
    private val isEuaAcceptanceRequired: Boolean,
    private val hasAdminLevelEnterpriseConfig: Boolean,
    private val postOnboardingActionImpl: () -> Unit,
) : OnboardingViewModel {

    /**
     * Null whenever enterpriseConfigManager reports no admin-level config, and signInToEnterprise
     * then does nothing.
     */
    override val adminLevelTbeMachineConfig = enterpriseConfigManager.solidConfig.mapState {
        if (enterpriseConfigManager.hasAdminLevelConfig) it else null
    }

    /**
     * True exactly when the provider has an active enterprise account.
     */
    override val isEnterpriseSignedIn = enterpriseAccountProvider.activeAccount.mapState { it != null }

    /**
     * Welcome is always first and Configure always last; the agreement, proxy and sign-in steps
     * appear only when their flags are set. Both flags true gives five steps with Configure at
     * index 4, and both false gives just Welcome and Configure.
     */
    override val state = settingsManager.settings.combineStates(storageManager.storage) { settings, storage ->
        val steps = listOfNotNull(
            TechnicalOnboardingSteps.Welcome,
            TechnicalOnboardingSteps.EndUserAgreement.takeIf { isEuaAcceptanceRequired },
            TechnicalOnboardingSteps.ProxySettings.takeIf { hasAdminLevelEnterpriseConfig },
            TechnicalOnboardingSteps.IdeServicesSignIn.takeIf { hasAdminLevelEnterpriseConfig },
            TechnicalOnboardingSteps.Configure,
        )

        // The stored value is an index into steps, as written by saveCurrentTechnicalStep.
        var currentTechnicalStep = storage.onboarding.currentTechnicalStep
        // While the agreement isn't accepted, the current step can't go past the agreement step
        if (!endUserAgreementManager.accepted) {
            // With steps Welcome, EndUserAgreement, Configure and a saved index of 2, the
            // agreement index 1 is smaller, so currentTechnicalStep becomes 1; a saved 0 or 1 is
            // kept.
            steps.indexOf(TechnicalOnboardingSteps.EndUserAgreement).takeIf { currentTechnicalStep > it }?.let {
                currentTechnicalStep = it
            }
        }

        val informationalOnboardingFinished = storage.onboarding.isInformationalOnboardingFinished
        // Filtering keeps enum declaration order, so nextInformationalStep is the id of the
        // earliest unprocessed entry, or null once every id is recorded as processed.
        val unprocessedInformationalSteps =
            InformationalOnboardingSteps.entries.filter { it.id !in storage.onboarding.processedInformationalSteps }
        val nextInformationalStep = unprocessedInformationalSteps.firstOrNull()?.id

        OnboardingViewState(
            steps = steps,
            currentStep = currentTechnicalStep,
            informationalOnboardingFinished = informationalOnboardingFinished,
            nextInformationalStep = nextInformationalStep,
            unprocessedInformationalSteps = unprocessedInformationalSteps.toSet(),
            theme = settings.ui.theme,
            supportedLanguages = settings.supportedLanguages,
            language = settings.ui.language,
            localizeTools = settings.tools.localizeTools,
            statisticsAllowed = settings.statistics.enabled
        )
    }

    /**
     * Read from the manager on every access, not cached here.
     */
    override val euaText: String
        get() = endUserAgreementManager.euaText

    override fun postOnboardingAction() {
        postOnboardingActionImpl()
    }

    /**
     * Stores the index as given, with no range check against steps; the agreement clamp in state
     * is applied only when reading.
     */
    override fun saveCurrentTechnicalStep(index: Int) {
        storageManager.storage.update {
            it.copy(
                onboarding = it.onboarding.copy(
                    currentTechnicalStep = index,
                    version = Onboarding.currentVersion,
                )
            )
        }
    }

    /**
     * Sets the flag that state exposes as informationalOnboardingFinished, leaving the current
     * step and processed steps unchanged.
     */
    override fun finishTechnicalSteps() {
        storageManager.storage.update {
            it.copy(
                onboarding = it.onboarding.copy(
                    version = Onboarding.currentVersion,
                    isInformationalOnboardingFinished = true
                )
            )
        }
    }

    override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
        // Appending the id and then passing through toSet drops a repeat while keeping
        // first-occurrence order, so saving the same step twice records it once.
        storageManager.storage.update { storage ->
            storage.copy(
                onboarding = storage.onboarding.copy(
                    processedInformationalSteps = (storage.onboarding.processedInformationalSteps + step.id).toSet()
                        .toList(),
                    version = Onboarding.currentVersion
                )
            )
        }
    }

    override fun changeTheme(theme: Theme) {
        settingsManager.updateSettings { settings ->
            settings.copy(
                ui = settings.ui.copy(
                    theme = theme
                )
            )
        }
    }

    override fun changeLanguage(selectedLanguage: UILanguage) {
        settingsManager.updateSettings { settings ->
            settings.copy(
                ui = settings.ui.copy(
                    language = selectedLanguage
                )
            )
        }
    }

    override fun changeLocalizeTools(localize: Boolean) {
        settingsManager.updateSettings { settings ->
            settings.copy(
                tools = settings.tools.copy(
                    localizeTools = localize
                )
            )
        }
    }

    /**
     * Marking the agreement accepted lifts the step clamp that state applies, and the statistics
     * choice is stored in settings alongside it.
     */
    override fun acceptEua(
        allowStatistics: Boolean
    ) {
        endUserAgreementManager.accepted = true
        settingsManager.updateSettings { settings ->
            settings.copy(
                statistics = settings.statistics.copy(
                    enabled = allowStatistics
                )
            )
        }
    }

    override fun isSystemThemeSupported(): Boolean = themeManager.isSystemThemeSupported

    override fun signInToEnterprise() {
        // Opens the URL returned by initiateLogin through the OS integration; it does nothing
        // without an admin-level config.
        adminLevelTbeMachineConfig.value?.let { machineConfig ->
            osIntegrationManager.openUrl(enterpriseAccountProvider.initiateLogin(machineConfig))
        }
    }
}
