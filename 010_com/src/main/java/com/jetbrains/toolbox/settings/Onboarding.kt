/*
 * Serializable onboarding progress whose defaults mark the technical steps as done and every
 * informational step except Services as processed.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val currentTechnicalStep: Int = TechnicalOnboardingSteps.entries.size,
    val processedInformationalSteps: List<Int> = InformationalOnboardingSteps.entries
        .filterNot { it == InformationalOnboardingSteps.Services }.map { it.id }
) {

    fun isTechnicalOnboardingFinished() = currentTechnicalStep >= TechnicalOnboardingSteps.entries.size

    fun isInformationalOnboardingFinished() =
        processedInformationalSteps.size == InformationalOnboardingSteps.entries.size

    companion object {
        /**
         * Fresh state: technical step 0 leaves technical onboarding unfinished, and only Services
         * counts as processed.
         */
        val Empty = Onboarding(0, listOf(InformationalOnboardingSteps.Services.id))
    }
}
