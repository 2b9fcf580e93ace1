/*
 * Holds one immutable snapshot of onboarding progress and UI preferences, produced by the state
 * flow of OnboardingViewModelImpl.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.settings.TechnicalOnboardingSteps
import com.jetbrains.toolbox.settings.Theme

/**
 * currentStep indexes into steps, and nextInformationalStep is the id of the earliest unprocessed
 * informational step in declaration order, or null when none remain.
 */
data class OnboardingViewState(
    val steps: List<TechnicalOnboardingSteps>,
    val currentStep: Int,
    val informationalOnboardingFinished: Boolean,
    val nextInformationalStep: Int?,
    val unprocessedInformationalSteps: Set<InformationalOnboardingSteps>,
    val theme: Theme,
    val supportedLanguages: List<UILanguage>,
    val language: UILanguage,
    val localizeTools: Boolean,
    val statisticsAllowed: Boolean,
)
