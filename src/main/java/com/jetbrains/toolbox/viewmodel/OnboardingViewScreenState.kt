package com.jetbrains.toolbox.viewmodel

/**
 * The page onboarding shows.
 */
enum class OnboardingViewScreenState {
  Welcome,
  EndUserAgreement,
  ProxySettings,
}
