/*
 * Click handler moving the shared page index back by one, never below 0: index 0 stays 0.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkPrevPage(private val selectedIndexState: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        selectedIndexState.value = 0.coerceAtLeast(selectedIndexState.value - 1)
    }
}
