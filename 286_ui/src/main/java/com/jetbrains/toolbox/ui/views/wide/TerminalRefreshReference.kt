/*
 * Wraps SettingsViewModel.Terminal.refresh as a zero-argument Function0 bound to a receiver.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TerminalRefreshReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel.Terminal::class.java, "refresh", "refresh()V", 0),
    Function0<Unit> {

    /**
     * The receiver must be a SettingsViewModel.Terminal, or this cast throws.
     */
    override fun invoke() {
        (this.receiver as SettingsViewModel.Terminal).refresh()
    }
}
