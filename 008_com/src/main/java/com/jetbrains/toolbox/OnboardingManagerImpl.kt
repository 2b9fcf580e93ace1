/*
 * Tracks onboarding progress by mirroring the persisted onboarding record into read-only state
 * flows and writing changes back as copies of that record. The local flows start with the current
 * storage value. A coroutine in the given scope then overwrites them on each storage emission, so
 * a save reaches the public flows only through that collector. The set of unprocessed
 * informational steps is kept only in memory and is never persisted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingManagerImpl(
    private val storageManager: StorageManager,
    coroutineScope: CoroutineScope,
) : OnboardingManager {
    /**
     * Seeded from storage so that readers see a value before the collector in init first runs.
     */
    private val _currentTechnicalStep = MutableStateFlow((storageManager.storage.value).onboarding.currentTechnicalStep)
    override val currentTechnicalStep = _currentTechnicalStep.asStateFlow()

    private val _processedInformationalSteps =
        MutableStateFlow((storageManager.storage.value).onboarding.processedInformationalSteps)
    override val processedInformationalSteps = _processedInformationalSteps.asStateFlow()

    /**
     * Lives only here, not in storage; it starts empty and is filled by
     * registerUnprocessedInformationalStep.
     */
    private val _unprocessedInformationalSteps = MutableStateFlow(emptySet<InformationalOnboardingSteps>())
    override val unprocessedInformationalSteps = _unprocessedInformationalSteps.asStateFlow()

    private val _technicalOnboardingFinished =
        MutableStateFlow((storageManager.storage.value).onboarding.isTechnicalOnboardingFinished)
    override val technicalOnboardingFinished: StateFlow<Boolean> = _technicalOnboardingFinished.asStateFlow()

    private val _informationalOnboardingFinished =
        MutableStateFlow((storageManager.storage.value).onboarding.isInformationalOnboardingFinished)
    override val informationalOnboardingFinished: StateFlow<Boolean> = _informationalOnboardingFinished.asStateFlow()

    init {
        // Mirror the persisted onboarding state into the local flows
        coroutineScope.launch {
            // collectLatest drops an unfinished block when a newer value arrives; each emission
            // replaces all four mirrored values but leaves the unprocessed set alone.
            storageManager.storage.collectLatest { storage ->
                val onboarding = storage.onboarding

                _currentTechnicalStep.value = onboarding.currentTechnicalStep
                _processedInformationalSteps.value = onboarding.processedInformationalSteps
                _technicalOnboardingFinished.value = onboarding.isTechnicalOnboardingFinished
                _informationalOnboardingFinished.value = onboarding.isInformationalOnboardingFinished
            }
        }
    }

    override fun saveCurrentTechnicalStep(stepIndex: Int) {
        // Writes only to storage; currentTechnicalStep changes once the init collector sees the
        // new record.
        storageManager.storage.update {
            it.copy(onboarding = it.onboarding.copy(currentTechnicalStep = stepIndex))
        }
    }

    override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
        // An id already in the mirrored set returns early, which also skips removing the step from
        // the unprocessed set.
        if (step.id in processedInformationalSteps.value) return

        // Adds the id to the stored set, then drops the step from the in-memory unprocessed set.
        storageManager.storage.update {
            it.copy(
                onboarding = it.onboarding.copy(
                    processedInformationalSteps = it.onboarding.processedInformationalSteps + step.id,
                )
            )
        }
        unregisterInformationalStep(step)
    }

    override fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps) {
        // Returning prevSteps unchanged for a known step keeps the set free of duplicates without
        // building a new set.
        _unprocessedInformationalSteps.update { prevSteps ->
            if (step in prevSteps) {
                prevSteps
            } else {
                prevSteps + step
            }
        }
    }

    /**
     * Clears the in-memory set first because Onboarding.empty in storage does not touch it; the
     * mirrored flows pick up the empty record through the collector.
     */
    override fun reset() {
        _unprocessedInformationalSteps.value = emptySet()
        storageManager.storage.update { it.copy(onboarding = Onboarding.empty) }
    }

    /**
     * Inverse of registration: removes the step if it is present and otherwise keeps the set as it
     * is.
     */
    private fun unregisterInformationalStep(step: InformationalOnboardingSteps) {
        _unprocessedInformationalSteps.update { prevSteps ->
            if (step in prevSteps) {
                prevSteps - step
            } else {
                prevSteps
            }
        }
    }
}
