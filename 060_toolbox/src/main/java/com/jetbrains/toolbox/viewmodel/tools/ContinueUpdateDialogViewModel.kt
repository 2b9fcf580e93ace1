/*
 * Exposes a tool's name, an optional title and the observable dialog state, and takes primary
 * button presses.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

interface ContinueUpdateDialogViewModel {
    val toolName: String
    val title: LocalizableString?

    val state: StateFlow<ContinueUpdateDialogState>

    fun primaryButtonPressed()
}
