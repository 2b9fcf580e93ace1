package com.jetbrains.toolbox.viewmodel

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.StateFlow

/**
 * The first-run pages: welcome, user agreement and proxy settings, and the sign-in to an
 * organisation's IDE Services server.
 */
interface OnboardingViewModel {
  val endUserAgreementViewModel: EndUserAgreementViewModel

  val proxySettingsViewModel: SettingsViewModel.Proxy.Transactional

  val state: StateFlow<OnboardingViewState>

  fun showEndUserAgreement()

  fun showProxySettings()

  fun showWelcomeScreen()

  /**
   * Ends onboarding once the user agreement is accepted.
   */
  fun finishOnboarding()

  fun testIDEServicesConnection(machineConfig: TbeMachineConfig)

  fun signInToEnterprise()

  fun changeLanguage(selectedLanguage: UILanguage)

  fun changeRegion(selectedRegion: UIRegion)
}
