/*
 * Handler setting the shared page index directly to the given value, with no range check.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkSelectPage(private val selectedIndexState: MutableState<Int>) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        selectedIndexState.value = index
    }
}
