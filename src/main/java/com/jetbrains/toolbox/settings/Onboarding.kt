/*
 * Serializable onboarding state whose defaults mark every informational step processed and the
 * technical flag set, while the companion's empty and finished instances give the two ends of the
 * flow. Technical completion is read according to the stored version, and informational completion
 * compares the processed list against the enum's entry count.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    private val currentTechnicalStep: Int = TechnicalOnboardingSteps.entries.size,
    val processedInformationalSteps: List<Int> = InformationalOnboardingSteps.entries.map { it.id },
    private val version: Int = 0,
    private val technicalOnboardingFinished: Boolean = true,
    val isEnterpriseBlockedScreen: Boolean = false,
    val showProxySettings: Boolean = false,
    val showEulaSettings: Boolean = false,
    val endUserAgreementScreenAccepted: Boolean = true,
    val showWelcomeScreen: Boolean = false,
) {
    // Under version 0 a stored step of 3 or more means finished, so a step of 2 yields false even
    // when the flag is true; other versions read the flag alone.
    fun isTechnicalOnboardingFinished(): Boolean {
        return when (version) {
            // Version 0 only tracked the technical step index
            0 -> currentTechnicalStep >= 3
            1 -> technicalOnboardingFinished
            else -> technicalOnboardingFinished
        }
    }

    fun isInformationalOnboardingFinished(): Boolean {
        // Only counts are compared, not which ids appear in the list.
        return processedInformationalSteps.size == InformationalOnboardingSteps.entries.size
    }

    companion object {
        val currentVersion = 1
        /**
         * Stamped with currentVersion so the false flag, not the zero step index, decides
         * technical completion.
         */
        val empty = Onboarding(
            currentTechnicalStep = 0,
            processedInformationalSteps = emptyList(),
            version = currentVersion,
            technicalOnboardingFinished = false,
        )
        /**
         * Also carries currentVersion, so its true flag decides technical completion.
         */
        val finished = Onboarding(
            currentTechnicalStep = TechnicalOnboardingSteps.entries.size,
            processedInformationalSteps = InformationalOnboardingSteps.entries.map { it.id },
            technicalOnboardingFinished = true,
            version = currentVersion,
        )
    }
}
