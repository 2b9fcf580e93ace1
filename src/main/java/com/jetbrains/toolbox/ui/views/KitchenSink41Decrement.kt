/*
 * Click handler object that steps the shared selected index back by one, stopping at 0.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class KitchenSink41Decrement(private val selectedIndexState: MutableState<Int>) : () -> Unit {
	override fun invoke() {
		val selectedIndex = selectedIndex(selectedIndexState)
		setSelectedIndex(selectedIndexState, (selectedIndex - 1).coerceAtLeast(0))
	}
}
