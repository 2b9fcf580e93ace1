/*
 * Wraps a SettingsViewModel.Appearance receiver as a Boolean-to-Unit function reference that
 * forwards each value to its onAnonymousStatisticsChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppearanceAnonymousStatisticsChange(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    SettingsViewModel.Appearance::class.java,
    "onAnonymousStatisticsChange",
    "onAnonymousStatisticsChange(Z)V",
    0
), Function1<Boolean, Unit> {
    /**
     * The receiver is cast on every call, so a receiver of another type throws ClassCastException.
     */
    override fun invoke(p1: Boolean) {
    (this.receiver as SettingsViewModel.Appearance).onAnonymousStatisticsChange(p1)
  }
}
