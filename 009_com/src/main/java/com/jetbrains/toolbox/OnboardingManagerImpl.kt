/*
 * Keeps onboarding progress in observable flows backed by the persisted storage flow. Saves write
 * only to storage; a collector started in init copies each new stored value back into the local
 * flows, so readers see a write only after that round trip. The set of unprocessed informational
 * steps lives only in memory and is cleared by reset or as steps get recorded. Initial values are
 * read from storage at construction, so the flows hold data before the collector runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.InformationalOnboardingSteps
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class OnboardingManagerImpl(private val storageManager: StorageManager) : OnboardingManager, CoroutineScope {

    /**
     * IO dispatcher with a SupervisorJob, so a failing child coroutine does not cancel the scope's
     * other work.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    private val _currentTechnicalStep = MutableStateFlow(storageManager.storage.value.onboarding.currentTechnicalStep)
    override val currentTechnicalStep: StateFlow<Int> = _currentTechnicalStep.asStateFlow()

    private val _processedInformationalSteps = MutableStateFlow(storageManager.storage.value.onboarding.processedInformationalSteps)
    override val processedInformationalSteps: StateFlow<List<Int>> = _processedInformationalSteps.asStateFlow()

    /**
     * Not persisted; starts empty on every construction.
     */
    private val _unprocessedInformationalSteps = MutableStateFlow<Set<InformationalOnboardingSteps>>(emptySet())
    override val unprocessedInformationalSteps: StateFlow<Set<InformationalOnboardingSteps>> = _unprocessedInformationalSteps.asStateFlow()

    private val _technicalOnboardingFinished = MutableStateFlow(storageManager.storage.value.onboarding.isTechnicalOnboardingFinished)
    override val technicalOnboardingFinished: StateFlow<Boolean> = _technicalOnboardingFinished.asStateFlow()

    private val _informationalOnboardingFinished = MutableStateFlow(storageManager.storage.value.onboarding.isInformationalOnboardingFinished)
    override val informationalOnboardingFinished: StateFlow<Boolean> = _informationalOnboardingFinished.asStateFlow()

    init {
        // Mirror the persisted onboarding state into the local flows
        launch {
            storageManager.storage.collectLatest { storage ->
                _currentTechnicalStep.value = storage.onboarding.currentTechnicalStep
                _processedInformationalSteps.value = storage.onboarding.processedInformationalSteps
                _technicalOnboardingFinished.value = storage.onboarding.isTechnicalOnboardingFinished
                _informationalOnboardingFinished.value = storage.onboarding.isInformationalOnboardingFinished
            }
        }
    }

    /**
     * Only the step index changes. The local flow picks it up through the init collector, not
     * directly.
     */
    override fun saveCurrentTechnicalStep(stepIndex: Int) {
        storageManager.storage.update {
            it.copy(onboarding = it.onboarding.copy(currentTechnicalStep = stepIndex))
        }
    }

    override fun saveProcessedInformationalStep(step: InformationalOnboardingSteps) {
        // The check uses the stored list, so an id already recorded there is not added again.
        if (storageManager.storage.value.onboarding.processedInformationalSteps.contains(step.id)) return

        // Appends the id to the stored list, then drops the step from the in-memory unprocessed
        // set.
        storageManager.storage.update {
            it.copy(onboarding = it.onboarding.copy(processedInformationalSteps = it.onboarding.processedInformationalSteps + step.id))
        }

        unregisterInformationalStep(step)
    }

    override fun registerUnprocessedInformationalStep(step: InformationalOnboardingSteps) {
        // When the step is already present, returning the current set unchanged leaves the flow
        // value as is, so collectors get no new emission.
        _unprocessedInformationalSteps.update { current ->
            if(current.contains(step)) {
                return@update current
            }

            current + step
        }
    }

    /**
     * Clears the in-memory set and replaces the whole stored onboarding with Onboarding.empty. The
     * collector then republishes the stored fields to the other flows.
     */
    override fun reset() {
        _unprocessedInformationalSteps.value = emptySet()
        storageManager.storage.update {
            it.copy(onboarding = Onboarding.empty)
        }
    }

    /**
     * Removes the step if present; otherwise keeps the same set instance.
     */
    private fun unregisterInformationalStep(step: InformationalOnboardingSteps) {
        _unprocessedInformationalSteps.update { current ->
            if(current.contains(step)) {
                return@update current - step
            }

            current
        }
    }
}
