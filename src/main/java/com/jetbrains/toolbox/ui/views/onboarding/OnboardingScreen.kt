/*
 * Renders the onboarding flow by switching on the screen value in the view model's state flow: a
 * welcome screen, an end-user agreement screen or proxy settings. The welcome screen is either a
 * plain start view or an enterprise login view, chosen from the enterprise config in the state.
 * Both welcome variants share the agreement and statistics checkboxes and the language and region
 * selectors, arranged through OnboardingLayout. User actions go only through view model calls, and
 * because the state is collected with collectAsState, any new state the view model emits
 * recomposes this screen.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
    // Each state emission recomposes this function, so moving between screens only requires the
    // view model to publish a new screen value.
    val onboardingViewState by onboardingViewModel.state.collectAsState()
    when (onboardingViewState.screen) {
        OnboardingViewScreenState.Welcome -> {
            val enterpriseConfig = onboardingViewState.enterpriseConfig
            // This is null when there is no enterprise config, and the check below compares with
            // true, so null counts the same as false.
            val enterpriseUser = enterpriseConfig?.isAdminLevel
            val machineConfig: TbeMachineConfig? = enterpriseConfig?.machineConfig
            // With a machine config, admin-level or re-login-blocked users get the enterprise onboarding
            if (machineConfig != null && (enterpriseUser == true || onboardingViewState.blockTbaWhenReLoginRequired == true)) {
                IdeServicesOnboardingView(onboardingViewModel, machineConfig)
            } else {
                // For example, a config that has a machine config but isAdminLevel false and
                // blockTbaWhenReLoginRequired null lands here, as does any state with no machine
                // config.
                WelcomeOnboardingView(onboardingViewModel)
            }
        }

        OnboardingViewScreenState.EndUserAgreement -> {
            // EUA screen
            EndUserAgreementView(
                onboardingViewModel.endUserAgreementViewModel.euaText
            ) {
                // The trailing content lambda gives the agreement screen a padded back link that
                // returns to the welcome screen.
                Box(Modifier.padding(start = 2 .unit)) {
                    BackLink(onClick = { onboardingViewModel.showWelcomeScreen() })
                }
            }
        }

        OnboardingViewScreenState.ProxySettings -> {
            // Proxy Settings Screen
            val proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel
            // The callback handed to the proxy view returns to the welcome screen when invoked.
            ProxySettingsView(proxySettingsViewModel) {
                onboardingViewModel.showWelcomeScreen()
            }
        }
    }
}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    val i18n = LocalI18n.current
    OnboardingLayout(
        leftContent = { OnboardingImage() },
        contentTop = { UASection(onboardingViewModel) },
        contentButton = {
            Button(i18n.tr("Start")) {
                // Start goes straight to finishOnboarding, while the checkbox choices are kept in
                // endUserAgreementViewModel.
                onboardingViewModel.finishOnboarding()
            }
        },
        contentBottom = { LanguageAndRegion(onboardingViewModel) }
    )
}

@Composable
private fun IdeServicesOnboardingView(
    onboardingViewModel: OnboardingViewModel,
    machineConfig: TbeMachineConfig
) {
    val i18n = LocalI18n.current
    // The left panel casts the proxy view model to SettingsViewModel.Proxy, so any other type here
    // throws ClassCastException at composition; its buttons either retest the IDE Services
    // connection with the same machine config or switch to the proxy screen.
    OnboardingLayout(
        leftContent = {
            // Custom Machine Config layout.
            val proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel as SettingsViewModel.Proxy
            EnterpriseConfig(
                machineConfig = machineConfig,
                proxySettingsViewModel = proxySettingsViewModel,
                onTestConnectionAgain = {
                    onboardingViewModel.testIDEServicesConnection(machineConfig)
                },
                onConfigureProxy = { onboardingViewModel.showProxySettings() }
            )
        },
        contentTop = { UASection(onboardingViewModel) },
        contentButton = {
            Button(i18n.tr("Log In")) {
                // Unlike the plain view, this button starts enterprise sign-in rather than
                // finishing onboarding.
                onboardingViewModel.signInToEnterprise()
            }
        },
        contentBottom = {
            // Onboarding with enterprise configuration is configurable too.
            LanguageAndRegion(onboardingViewModel)
        }
    )
}

@Composable
private fun UASection(
    onboardingViewModel: OnboardingViewModel
) {
    // User agreement and statistics checkboxes
    Column {
        // The bound reference lets the checkbox open the agreement screen through the view model.
        UserAgreementCheckbox(onboardingViewModel.endUserAgreementViewModel, onboardingViewModel::showEndUserAgreement)
        Spacer(modifier = Modifier.height(1.5.unit))
        AllowStatsCheckbox(onboardingViewModel.endUserAgreementViewModel)
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    // The state is collected here as well, so the selectors recompose when the language, region or
    // supported language list change.
    val viewState by onboardingViewModel.state.collectAsState()
    // Language and region selectors, aligned to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Language selector
        LanguageSelect(
            supportedLanguages = viewState.supportedLanguages,
            selectedLanguage = viewState.language,
            onLanguageSelect = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                    // A language change is logged under the selfSettings counter with the
                    // language's string form, and the event is logged before changeLanguage runs.
                    action = FusEnums.UIAction.CHANGE_LANGUAGE
                    generator = FusEnums.UIGenerator.MOUSE
                    language = it.toString()
                }
                onboardingViewModel.changeLanguage(it)
            },
            selectedDecoration = { OnboardingLanguageSelected(it) },
        )
        // Region selector
        RegionSelect(
            selectedRegion = viewState.region,
            onRegionSelect = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.onboarding) {
                    // A region change is logged under the onboarding counter instead, passing the
                    // region value itself rather than a string.
                    action = FusEnums.UIAction.CHANGE_REGION
                    generator = FusEnums.UIGenerator.MOUSE
                    region = it
                }
                onboardingViewModel.changeRegion(it)
            },
            selectedDecoration = { OnboardingRegionSelected(it) },
        )
    }
}

@Composable
private fun OnboardingLanguageSelected(language: UILanguage) {
    // Width is capped at 16 units, and the title is cut to one line with an ellipsis so a long
    // language name cannot widen the row.
    Row(
        modifier = Modifier.widthIn(max = 16 .unit),
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            key = GenericImageKeys.Global,
            size = 2 .unit,
            tint = CrystalPalette.General.secondaryIcon.current
        )
        SecondaryText(
            text = language.title, overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}

@Composable
private fun OnboardingRegionSelected(region: UIRegion) {
    val i18n = LocalI18n.current
    // NOT_SPECIFIED shows the generic translated "Region" label; any other region shows its title
    // localized through the same i18n instance.
    val text = if (region == UIRegion.NOT_SPECIFIED) {
        i18n.tr("Region")
    } else {
        region.title.localize(i18n)
    }
    SecondaryText(
        modifier = Modifier.widthIn(max = 16 .unit),
        text = text, overflow = TextOverflow.Ellipsis, maxLines = 1
    )
}
