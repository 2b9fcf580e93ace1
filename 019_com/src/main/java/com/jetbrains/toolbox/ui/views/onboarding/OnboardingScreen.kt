/*
 * Renders the onboarding flow in Compose from the state held by OnboardingViewModel, where the
 * screen value picks the welcome, end-user-agreement or proxy-settings view. The welcome screen is
 * shown either as an enterprise login variant or as a plain start variant, depending on the
 * enterprise config. Both variants fill the same OnboardingLayout slots with the agreement
 * checkboxes and the language and region pickers, and differ only in the stay-logged-in content
 * and the confirm button. The agreement and proxy views return by calling showWelcomeScreen.
 * Language and region picks are logged as usage statistics before they reach the view model.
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
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.BackLink
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.ui.views.settings.components.LanguageSelect
import com.jetbrains.toolbox.ui.views.settings.components.RegionSelect
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun OnboardingScreen(onboardingViewModel: OnboardingViewModel) {
  // Collecting the state flow as Compose state makes this screen recompose on every new state the
  // view model emits, so navigation is just a change of the screen value.
  val onboardingState by onboardingViewModel.state.collectAsState()
  when (onboardingState.screen) {
    OnboardingViewScreenState.Welcome -> {
      val enterpriseConfig = onboardingState.enterpriseConfig
      // A null enterprise config gives false here rather than null, so the check below stays a
      // plain boolean.
      val available = enterpriseConfig?.isAdminLevel() == true
      // If there is no enterprise config or no machine config, the plain welcome view is shown
      // even when blockTbaWhenReLoginRequired is true. For example, a non-admin config with a
      // machine config and a null flag also ends up in the plain welcome view.
      val config = enterpriseConfig?.machineConfig
      // A machine config takes over onboarding for admin-level configs or when re-login is blocked
      if (config != null && (available || onboardingState.blockTbaWhenReLoginRequired == true)) {
        IdeServicesOnboardingView(onboardingViewModel, config)
      }
      else {
        WelcomeOnboardingView(onboardingViewModel)
      }
    }
    OnboardingViewScreenState.EndUserAgreement -> {
      // The agreement text comes from the agreement view model, and the back link passed as
      // content returns to the welcome screen.
      EndUserAgreementView(euaText = onboardingViewModel.endUserAgreementViewModel.getEuaText()) {
        BackLink( modifier = Modifier.padding(start = 2.unit)) {
          onboardingViewModel.showWelcomeScreen()
        }
      }
    }
    OnboardingViewScreenState.ProxySettings -> {
      // The trailing lambda is the back action of the proxy view.
      ProxySettingsView(onboardingViewModel.proxySettingsViewModel) {
        onboardingViewModel.showWelcomeScreen()
      }
    }
  }
}

@Composable
private fun WelcomeOnboardingView(onboardingViewModel: OnboardingViewModel) {
  val i18n = LocalI18n.current

  OnboardingLayout(
    stayLoggedInContent = {},
    privacyPolicyContent = { UASection(onboardingViewModel) },
    confirmButton = { Button(i18n.tr("Start"), primary = true, isDefault = true, onClick = { onboardingViewModel.finishOnboarding() }) },
    selfSettings = { LanguageAndRegion(onboardingViewModel) },
  )
}

@Composable
private fun IdeServicesOnboardingView(onboardingViewModel: OnboardingViewModel, config: TbeMachineConfig) {
  val i18n = LocalI18n.current

  OnboardingLayout(
    stayLoggedInContent = {
      EnterpriseConfig(
        tbeMachineConfig = config,
        proxySettingsViewModel = onboardingViewModel.proxySettingsViewModel,
        testConfig = {
          onboardingViewModel.testIDEServicesConnection(config)
        },
        configureProxy = {
          onboardingViewModel.showProxySettings()
        })
    },
    privacyPolicyContent = { UASection(onboardingViewModel) },
    confirmButton = { Button(i18n.tr("Log In"), primary = true, isDefault = true, onClick = { onboardingViewModel.signInToEnterprise() }) },
    selfSettings = { LanguageAndRegion(onboardingViewModel) },
  )
}

@Composable
private fun UASection(onboardingViewModel: OnboardingViewModel) {
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // The method reference lets the checkbox open the agreement text without knowing about
    // navigation.
    UserAgreementCheckbox(onboardingViewModel.endUserAgreementViewModel, onboardingViewModel::showEndUserAgreement)
    Spacer(modifier = Modifier.height(1.5.unit))
    AllowStatsCheckbox(onboardingViewModel.endUserAgreementViewModel)
  }
}

@Composable
private fun LanguageAndRegion(onboardingViewModel: OnboardingViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  // The state is collected again here so the pickers recompose when the language or region
  // changes.
  val state by onboardingViewModel.state.collectAsState()
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(1.5.unit, Alignment.End),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    LanguageSelect(
      state.supportedLanguages,
      state.language,
      { selectedLanguage ->
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
          action = FusEnums.UIAction.CHANGE_LANGUAGE
          generator = FusEnums.UIGenerator.MOUSE
          language = selectedLanguage.toString()
        }
        onboardingViewModel.changeLanguage(selectedLanguage)
      },
      { OnboardingLanguageSelected(it) }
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
      },
      { OnboardingRegionSelected(it) }
    )
  }
}

@Composable
internal fun OnboardingLanguageSelected(language: UILanguage) {
  // The width is capped at 16 units, so a long language title is cut to one line with an ellipsis
  // next to the globe icon.
  Row(
    modifier = Modifier.widthIn(max = 16.unit),
    horizontalArrangement = Arrangement.spacedBy(0.5.unit),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      key = GenericImageKeys.Global,
      size = 2.unit,
      tint = CrystalPalette.General.secondaryIcon.current
    )
    SecondaryText(language.title, overflow = TextOverflow.Ellipsis, maxLines = 1)
  }
}

@Composable
internal fun OnboardingRegionSelected(region: UIRegion) {
  val i18n = LocalI18n.current
  // An unspecified region shows the translated generic label "Region" instead of a localized
  // region title.
  val regionString = if (region == UIRegion.NOT_SPECIFIED) {
    i18n.tr("Region")
  }
  else {
    region.title.localize(i18n)
  }

  SecondaryText(regionString,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    modifier = Modifier.widthIn(max = 16.unit))
}
