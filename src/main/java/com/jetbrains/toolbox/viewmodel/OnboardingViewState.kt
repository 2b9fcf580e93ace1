/*
 * Holds one immutable snapshot of onboarding state: the current screen, the optional enterprise
 * config and re-login flag, and the language and region choices.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion

/**
 * Because the constructor is internal, only code in this module can create instances.
 */
public data class OnboardingViewState internal constructor(
  val screen: OnboardingViewScreenState,
  val enterpriseConfig: EnterpriseConfig?,
  val blockTbaWhenReLoginRequired: Boolean?,
  val supportedLanguages: List<UILanguage>,
  val language: UILanguage,
  val region: UIRegion
)
