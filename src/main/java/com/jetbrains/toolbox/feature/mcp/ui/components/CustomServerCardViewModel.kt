package com.jetbrains.toolbox.feature.mcp.ui.components

import kotlinx.coroutines.flow.StateFlow

/**
 * The form state behind the "Add custom server" dialog, one kind per [ServerMode]; the dialog's
 * primary button follows [isValid].
 */
interface CustomServerCardViewModel {
    val isValid: StateFlow<Boolean>
}
