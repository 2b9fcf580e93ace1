/*
 * Callable that opens a dialog by setting its shared visibility state to true.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkDialogOpener(private val dialogVisibleState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        dialogVisibleState.value = true
    }
}
