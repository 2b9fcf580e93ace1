/*
 * Tracks onboarding progress as observable StateFlow values: a numbered technical step, and
 * informational steps split into processed and unprocessed collections.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import kotlinx.coroutines.flow.StateFlow

interface OnboardingManager {
    val currentTechnicalStep: StateFlow<Int?>
    /**
     * Processed steps are reported as Int values, while saveProcessedInformationalStep takes an
     * InformationalOnboardingSteps value.
     */
    val processedInformationalSteps: StateFlow<List<Int>>
    val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>>
    val technicalOnboardingFinished: StateFlow<Boolean>
    val informationalOnboardingFinished: StateFlow<Boolean>

    fun saveCurrentTechnicalStep(currentTechnicalStep: Int)
    fun saveProcessedInformationalStep(step: InformationalOnboardingSteps)
    fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps)
    fun reset()
}
