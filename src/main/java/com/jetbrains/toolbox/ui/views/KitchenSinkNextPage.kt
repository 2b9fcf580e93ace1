/*
 * Click handler moving the shared page index forward by one, capped at count - 1: with count 10,
 * index 9 stays 9.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkNextPage(
    private val count: Int,
    private val selectedIndexState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        selectedIndexState.value = (count - 1).coerceAtMost(selectedIndexState.value + 1)
    }
}
