/*
 * Shows the onboarding flow by switching on the screen held in the view model's collected state:
 * welcome, end-user agreement or proxy settings. The welcome screen has two forms, a plain one or
 * IDE Services sign-in when the state carries an admin machine config. Both forms fill the same
 * four OnboardingLayout slots: main content, the agreement and statistics checkboxes, a primary
 * button, and a language and region row. Language and region picks are logged to the statistics
 * logger before they reach the view model.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit

@Composable
fun OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
  // Reading state this way recomposes the screen whenever the view model publishes new state, so
  // calls like showWelcomeScreen change what is shown.
  val state by onboardingViewModel.state.collectAsState()
  when (state.screen) {
    // A machine config provided by the admin switches the welcome screen to IDE Services sign-in
    is OnboardingViewScreenState.Welcome -> state.adminMachineConfig?.let {
      IdeServicesOnboardingView(onboardingViewModel, it)
    } ?: WelcomeOnboardingView(onboardingViewModel)
    is OnboardingViewScreenState.EndUserAgreement -> EndUserAgreementView(onboardingViewModel.endUserAgreementViewModel.euaText) {
      // The back link goes to the welcome screen and does not finish onboarding.
      BackLink {
        onboardingViewModel.showWelcomeScreen()
      }
    }
    is OnboardingViewScreenState.ProxySettings -> ProxySettingsView(onboardingViewModel.proxySettingsViewModel) {
      onboardingViewModel.showWelcomeScreen()
    }
  }
}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
  val i18n = LocalI18n.current
  // The four lambdas are passed by position, so their order must match OnboardingLayout's
  // parameters.
  OnboardingLayout(
    { OnboardingContent() },
    { UASection(onboardingViewModel) },
    { Button(i18n.tr("Start")) { onboardingViewModel.finishOnboarding() } },
    { LanguageAndRegion(onboardingViewModel) }
  )
}

@Composable
private fun IdeServicesOnboardingView(onboardingViewModel: OnboardingViewModel, machineConfig: TbeMachineConfig) {
  val i18n = LocalI18n.current
  // The slot order matches the welcome view, but the button calls signInToEnterprise instead of
  // finishOnboarding.
  OnboardingLayout(
    { IdeServicesSignIn(onboardingViewModel, machineConfig) },
    { UASection(onboardingViewModel) },
    { Button(i18n.tr("Log In")) { onboardingViewModel.signInToEnterprise() } },
    { LanguageAndRegion(onboardingViewModel) }
  )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
  Column {
    // Passing showEndUserAgreement lets the checkbox's link set the screen to EndUserAgreement,
    // which OnboardingScreen then renders.
    UserAgreementCheckbox(onboardingViewModel.endUserAgreementViewModel, onboardingViewModel::showEndUserAgreement)
    Spacer(Modifier.height(1.5.unit))
    AllowStatsCheckbox(onboardingViewModel.endUserAgreementViewModel)
  }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  // Collecting state here too means this row redraws on its own when the language or region
  // changes.
  val state by onboardingViewModel.state.collectAsState()
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
    modifier = Modifier.fillMaxWidth()
  ) {
    LanguageSelect(
      state.supportedLanguages,
      state.language,
      { selectedLanguage ->
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
          action = FusEnums.UIAction.CHANGE_LANGUAGE
          generator = FusEnums.UIGenerator.MOUSE
          // The language is logged as its toString form.
          language = selectedLanguage.toString()
        }
        onboardingViewModel.changeLanguage(selectedLanguage)
      }
    )
    RegionSelect(
      state.region,
      { selectedRegion ->
        statisticsManager.logger.logVararg(Fus.Counters.UI.onboarding) {
          action = FusEnums.UIAction.CHANGE_REGION
          generator = FusEnums.UIGenerator.MOUSE
          region = selectedRegion
        }
        onboardingViewModel.changeRegion(selectedRegion)
      }
    )
  }
}
