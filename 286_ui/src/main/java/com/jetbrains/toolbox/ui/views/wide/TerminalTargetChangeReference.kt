/*
 * Wraps SettingsViewModel.Terminal.onTargetChange as a one-argument Function1 bound to a receiver,
 * passing the TerminalLaunchTarget straight through.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class TerminalTargetChangeReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SettingsViewModel.Terminal::class.java, "onTargetChange", "onTargetChange(Lcom/jetbrains/toolbox/interop/TerminalLaunchTarget;)V", 0),
    Function1<TerminalLaunchTarget, Unit> {

    /**
     * The receiver is cast on every call, so a receiver of any other type fails only when invoked.
     */
    override fun invoke(p1: TerminalLaunchTarget) {
        (this.receiver as SettingsViewModel.Terminal).onTargetChange(p1)
    }
}
