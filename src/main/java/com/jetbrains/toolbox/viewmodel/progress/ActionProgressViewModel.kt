/*
 * Contract for observing an action's progress as StateFlows and for requesting cancellation with a
 * localizable message.
 */
package com.jetbrains.toolbox.viewmodel.progress

import com.jetbrains.toolbox.i18n.LocalizableString
import kotlinx.coroutines.flow.StateFlow

interface ActionProgressViewModel {

    val value: StateFlow<Float>

    val state: StateFlow<ActionProgressViewState>

    fun cancel(cancellationMessage: LocalizableString)
}
