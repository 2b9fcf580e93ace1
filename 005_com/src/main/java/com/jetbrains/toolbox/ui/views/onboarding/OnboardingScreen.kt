/*
 * Renders the onboarding flow as Compose UI driven by the state flow of OnboardingViewModel.
 * OnboardingScreen collects that state and picks one of three screens from its screen value. The
 * welcome screen is shown either as a plain start variant or as an enterprise login variant,
 * depending on the enterprise config. Both variants share OnboardingLayout with the same agreement
 * checkboxes and language and region row, and differ only in the enterprise area and the main
 * button. User actions go back to the view model as calls; language and region changes are logged
 * to statistics first.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
    // collectAsState subscribes to the view model's state flow, so each new state recomposes this
    // screen and can switch the branch below.
    val viewModelState by onboardingViewModel.state.collectAsState()

    when (viewModelState.screen) {
        OnboardingViewScreenState.Welcome -> {
            val isAdmin = viewModelState.enterpriseConfig?.isAdminLevel
            val machineConfig = viewModelState.enterpriseConfig?.machineConfig
            // The isAdminLevel and blockTbaWhenReLoginRequired values may be null, and comparing
            // them with == true treats null as false. For example, with a machineConfig present
            // but isAdminLevel null and the flag false, the plain WelcomeOnboardingView is shown.
            // The enterprise variant needs both a non-null machineConfig and one true condition.
            if (machineConfig != null && (isAdmin == true || viewModelState.blockTbaWhenReLoginRequired == true)) {
                IdeServicesOnboardingView(onboardingViewModel, machineConfig)
            } else {
                WelcomeOnboardingView(onboardingViewModel)
            }
        }
        OnboardingViewScreenState.EndUserAgreement -> {
            EndUserAgreementView(onboardingViewModel.endUserAgreementViewModel.euaText) {
                // The UIGenerator argument is ignored; the lambda only adapts showWelcomeScreen to
                // BackLink's callback type. Remembering it per view model keeps the same instance
                // across recompositions.
                val showWelcomeScreen = remember(onboardingViewModel) { { _: FusEnums.UIGenerator -> onboardingViewModel.showWelcomeScreen() } }
                BackLink(modifier = Modifier.padding(start = 2.unit), backClick = showWelcomeScreen)
            }
        }
        OnboardingViewScreenState.ProxySettings -> {
            // This is the same back action as on the agreement screen, here passed to the proxy
            // view so it can return to the welcome screen.
            val showWelcomeScreen = remember(onboardingViewModel) { { _: FusEnums.UIGenerator -> onboardingViewModel.showWelcomeScreen() } }
            ProxySettingsView(onboardingViewModel.proxySettingsViewModel, showWelcomeScreen)
        }
    }
}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
    val i18n = LocalI18n.current
    // The plain variant leaves the enterprise area empty, and its Start button ends onboarding
    // through finishOnboarding.
    OnboardingLayout(
        enterpriseConfigArea = {},
        buttonArea = { Button(text = i18n.tr("Start"), enabled = true, isDefault = true, onClick = remember(onboardingViewModel) { { onboardingViewModel.finishOnboarding() } }) },
        userAgreementArea = { UASection(onboardingViewModel) },
        seckondLine = { LanguageAndRegion(onboardingViewModel) }
    )
}

@Composable
private fun IdeServicesOnboardingView(onboardingViewModel: OnboardingViewModel, machineConfig: TbeMachineConfig) {
    val i18n = LocalI18n.current
    OnboardingLayout(
        enterpriseConfigArea = { EnterpriseConfig(
            machineConfig,
            onboardingViewModel.proxySettingsViewModel as SettingsViewModel.Proxy,
            remember(onboardingViewModel, machineConfig) { { onboardingViewModel.testIDEServicesConnection(machineConfig) } },
            remember(onboardingViewModel) { { onboardingViewModel.showProxySettings() } }
        ) },
        buttonArea = { Button(text = i18n.tr("Log In"), enabled = true, isDefault = true, onClick = remember(onboardingViewModel) { { onboardingViewModel.signInToEnterprise() } }) },
        userAgreementArea = { UASection(onboardingViewModel) },
        seckondLine = { LanguageAndRegion(onboardingViewModel) }
    )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UserAgreementCheckbox(
            viewModel = onboardingViewModel.endUserAgreementViewModel,
            showEndUserAgreement = remember(onboardingViewModel) { onboardingViewModel::showEndUserAgreement }
        )
        Spacer(modifier = Modifier.height(1.5.unit))
        // Both checkboxes read and write the same endUserAgreementViewModel, so agreement and
        // statistics consent live in one place.
        AllowStatsCheckbox(viewModel = onboardingViewModel.endUserAgreementViewModel)
    }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    // The state is collected here too, so changes to language, region or supported languages
    // recompose this row.
    val viewModelState by onboardingViewModel.state.collectAsState()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The event is logged before changeLanguage is called, with the language recorded as its
        // toString value under the selfSettings counter.
        val onLanguageSelected = remember(statisticsManager, onboardingViewModel) { { language: UILanguage ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                action = FusEnums.UIAction.CHANGE_LANGUAGE
                generator = FusEnums.UIGenerator.MOUSE
                this.language = language.toString()
            }
            onboardingViewModel.changeLanguage(language)
            }
        }
        LanguageSelect(viewModelState.supportedLanguages, viewModelState.language, onLanguageSelected) { OnboardingLanguageSelected(it) }
        val onRegionSelected = remember(statisticsManager, onboardingViewModel) { { region: UIRegion ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.onboarding) {
                action = FusEnums.UIAction.CHANGE_REGION
                generator = FusEnums.UIGenerator.MOUSE
                this.region = region
            }
            onboardingViewModel.changeRegion(region)
            }
        }
        RegionSelect(viewModelState.region, onRegionSelected) { OnboardingRegionSelected(it) }
    }
}

@Composable
internal fun OnboardingLanguageSelected(language: UILanguage) {
    // Width is capped at 16 units, and the single-line text ends in an ellipsis when a language
    // title is longer than fits.
    Row(
        Modifier.widthIn(max = 16.unit),
        horizontalArrangement = Arrangement.spacedBy(0.5.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        WithContentColor(CrystalPalette.General.secondaryText) {
            Icon(
                descriptor = GenericImageKeys.Global,
                size = 2.unit
            )
            Text(
                language.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun OnboardingRegionSelected(region: UIRegion) {
    val i18n = LocalI18n.current
    // NOT_SPECIFIED shows the generic translated "Region" label. Any other region shows its own
    // title, localized through the same i18n.
    val title = if (region == UIRegion.NOT_SPECIFIED)
        i18n.tr("Region") else region.title.localize(i18n)

    SecondaryText(
        title,
        modifier = Modifier.widthIn(max = 16.unit),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
