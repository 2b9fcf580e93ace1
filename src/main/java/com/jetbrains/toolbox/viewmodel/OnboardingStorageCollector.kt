/*
 * Runs post-onboarding actions on every storage emission that reports technical onboarding as
 * finished.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.settings.Storage

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

internal class OnboardingStorageCollector(
    private val viewModel: OnboardingViewModelImpl,
) : FlowCollector<Storage> {
    override suspend fun emit(value: Storage) {
        if (value.onboarding.isTechnicalOnboardingFinished()) {
            try {
                viewModel.postOnboardingAction()
            } catch (e: UninitializedPropertyAccessException) {
                Logger.info(e, "Toolbox is not ready to navigate anywhere, thus skipping post onboarding actions")
            }
        }
    }
}
