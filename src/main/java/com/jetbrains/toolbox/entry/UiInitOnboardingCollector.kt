package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.flow.FlowCollector

import org.tinylog.kotlin.Logger

internal class UiInitOnboardingCollector(
    private val navigableWindows: NavigableWindowsPool
) : FlowCollector<Storage> {
    override suspend fun emit(storage: Storage) {
        // Each emitted Storage is re-checked; once technical onboarding is finished, nothing is
        // navigated.
        if (!storage.onboarding.isTechnicalOnboardingFinished()) {
            // An uninitialized window pool surfaces as UninitializedPropertyAccessException;
            // navigation is then skipped for this emission, not retried.
            try {
                navigableWindows.performOnFirstShown {
                    it.navigate(Screen.Onboarding(storage.onboarding.isEnterpriseBlockedScreen))
                }
            } catch (e: UninitializedPropertyAccessException) {
                // ignore errors since it what could happen when toolbox is not already initialized. So there is no opened window by the moment
                Logger.info("Toolbox is not ready to navigate anywhere, thus skipping navigation to Onboarding screen")
            }
        }
    }
}
