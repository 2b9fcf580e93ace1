/*
 * Exposes an uninstall dialog's state as a `StateFlow` and takes primary-button, cancel and
 * release calls.
 */
package com.jetbrains.toolbox.viewmodel.tools

import kotlinx.coroutines.flow.StateFlow

interface UninstallToolDialogViewModel {
    val toolName: String
    val state: StateFlow<UninstallToolDialogState>
    fun primaryButtonPressed()
    fun cancel()
    fun release()
}
