/*
 * A (Boolean) -> Unit callback that writes each received value into resetState.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

private class ResetStateHandler(private val resetState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        resetState.value = it
    }
}
